/*
 * Returns a long text column as a plain string, or null when the column holds SQL NULL.
 */
package com.ixretia.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DefaultFetchLongText extends DatabaseApi implements FetchLongText {

    public String fetchLongText(ResultSet rs, int col) throws SQLException {
        return getString(rs, col);
    }

}
