package com.ixretia.database;

import com.idoox.debug.Category;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DatabaseApi is a base class for all classes representing database API Layer.
 * It serves following purposes:
 *    - it helps to build classes directly by transaction descriptor name
 *    - it centralized transaction descriptor container thus allows to control transaction and connection management.
 *
 */
public class DatabaseApi {

    /**
     * These fields stay null until init(ApiManager) is called, so every protected helper fails
     * before that.
     */
    private ApiManager apiManager;
    private TransactionManager tm;
    private Quoter qm;

    private static Category log = Category.getCategory("com.ixretia.database.DatabaseApi");


    /**
     * initialize instance
     * call to this method in necessary to initialize transaction and quoter managers
     *
     * @param apiManager api manager instance
     * @exception DatabaseCoreException
     */
    public void init(ApiManager apiManager) throws DatabaseCoreException {
        this.apiManager = apiManager;
        // Every instance shares the transaction manager and quoter owned by the Database.
        Database db = apiManager.getDatabase();
        tm = db.getTransactionManager();
        qm = db.getQuoter();
    }

    /**
     * get api manager instance
     *
     * @return api manager
     */
    protected ApiManager getApiManager() {
        return apiManager;
    }
	
	
    /**
     * begin read-only transaction
     * 
     * @exception DatabaseCoreException
     */
    protected void beginReadOnly() throws DatabaseCoreException {
        tm.beginReadOnly();
    }

    /**
     * end current transaction
     * 
     * @exception DatabaseCoreException
     */
    protected void end() throws DatabaseCoreException {
        tm.end();
    }
	
	
    /**
     * begin read-write transaction
     * 
     * @exception DatabaseCoreException
     */
    protected void beginReadWrite() throws DatabaseCoreException {
        tm.beginReadWrite();
    }

    /**
     * commit this transaction
     * 
     * @exception SQLException
     * @exception DatabaseCoreException
     */
    protected void commit() throws SQLException, DatabaseCoreException {
        tm.commit();
    }

    /**
     * rollback this transaction
     * 
     * @exception DatabaseCoreException
     */
    protected void rollback() throws DatabaseCoreException {
        tm.rollback();
    }

    /**
     * returns connection bound into current transaction
     *
     * @return connection
     */
    protected ConnectionMonitor getConnection() throws DatabaseCoreException {
        return tm.getConnection();
    }

    /**
     * returns transaction id of current transaction
     *
     * @return transaction id
     */
    protected long getTransactionId() throws DatabaseCoreException {
        return tm.getTransactionId();
    }

    /**
     * quotes string for use in SQL queries
     *
     * @param s string to quote
     * @return quoted string
     */
    protected String quote(String s) throws DatabaseCoreException {
        // Quotes as non-Unicode.
        return qm.quote(s, false);
    }

    protected String quote(String s, boolean isUnicode) throws DatabaseCoreException {
         return qm.quote(s, isUnicode);
    }

    /**
     * A null statement is a no-op. SQLException from closing is swallowed, but a
     * DatabaseCoreException from getting the connection still propagates.
     */
    protected void close(Statement st) throws DatabaseCoreException {
        try {
            if (st != null)
                tm.getConnection().close(st);
        } catch (SQLException e) {
            // ignored
        }
    }

    /**
     * returns the column value, or null if the column value is SQL NULL
     */
    protected String getString(ResultSet rs, int col) throws SQLException {
        // wasNull() reports on the column read last, so it must follow getString before any other
        // column is read.
        String s = rs.getString(col);

        if (rs.wasNull()) {
            return null;
        } else {
            return s;
        }
    }

    /**
     * returns the column value, or null if the column value is SQL NULL
     */
    protected String getString(ResultSet rs, String col) throws SQLException {
        String s = rs.getString(col);

        if (rs.wasNull()) {
            return null;
        } else {
            return s;
        }
    }
}
