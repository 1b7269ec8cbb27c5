/*
 * Returns a column's text by draining its JDBC character stream into a string, one character at a
 * time.
 */
package com.ixretia.database.oracle;

import com.idoox.debug.Category;
import com.ixretia.database.DatabaseApi;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads long text columns through the character stream.
 */
public class FetchLongText extends DatabaseApi implements
	com.ixretia.database.FetchLongText {
    private static Category log = Category.getCategory("com.ixretia.database.oracle.FetchLongText");

    public String fetchLongText(ResultSet rs, int index) throws SQLException {
        StringBuffer sb = new StringBuffer();

        try {
            Reader reader = rs.getCharacterStream(index);
            // A null reader means the column is SQL NULL, which is returned as null; an empty
            // value still yields an empty string.
            if (reader == null) {
                return null;
            }

            // read one character at a time
			for (int ch = reader.read(); ch != -1; ch = reader.read()) {
                sb.append((char) ch);
            }
        } catch (java.io.IOException e) {
            log.warn("Exception", e);
            // Read errors are logged and rethrown as SQLException with the IOException as cause,
            // so callers handle only one exception type.
            throw new SQLException(e.toString(), e);
        }

        return sb.toString();
    }
}
