package com.ixretia.database;

/**
 * Implementations turn a value into an SQL literal. QuoterManager picks one by class name.
 */
public interface Quoter {
    /**
     * Returns a quouted and escaped version of the passed String.
     * @param str The String to quote.
     * @param unicode push the String value as Unicode value
     * @return The quoted version, ready to used in an sql-statement.
     * @throws DatabaseCoreException if an error occures (i.e. the characterset is not set correct, when unicode is true)
     */
    public String quote(String str, boolean unicode) throws DatabaseCoreException;

}
