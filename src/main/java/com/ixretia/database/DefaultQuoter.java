package com.ixretia.database;

/**
 * Quoter for databases that follow the SQL standard: the string is enclosed
 * in single quotes and every single quote in it is doubled.
 */
public class DefaultQuoter implements Quoter {

    /**
     * Returns the SQL string literal for s, or null if s is null.
     */
    public String quote(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 2);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                sb.append('\'');
            }
            sb.append(c);
        }
        sb.append('\'');
        return sb.toString();
    }

    public String quote(String s, boolean unicode) throws DatabaseCoreException {
        return quote(s);
    }
}
