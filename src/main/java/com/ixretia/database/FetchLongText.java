/*
 * Declares one operation that reads a String from a result-set column.
 */
package com.ixretia.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface FetchLongText {
    String fetchLongText(ResultSet rs, int columnNumber) throws SQLException;
}
