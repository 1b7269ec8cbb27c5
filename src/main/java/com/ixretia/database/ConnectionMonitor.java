package com.ixretia.database;

import com.idoox.debug.Category;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Use this class in case you want to create statements only.
 * This class provides method that is perfect to check leaks in usage
 * of statements.
 *
 */
public class ConnectionMonitor {
    /**
     * Underlied connection that can be used for transactions, statements or queries
     * and which can be closed.
     */
    private Connection conn;

    /**
     * Statement cache
     */
    private PreparedStatementCache pstmtCache;

    /**
     * Check statements helps to check and count
     * possible statements leaks.
     */
    private CheckStatements cs;


    private static final Category log = Category.getCategory("com.ixretia.database.ConnectionMonitor");



    /**
     * Using this constructor the statements will not be cached.
     * @param conn Connection to be used for creating statements.
     */
    public ConnectionMonitor(Connection conn) {
        // This monitor has no statement cache, so prepareStatement always asks the connection.
        this(conn, null);
    }

    /**
     * Using this constructor the statements will be cached.
     * @param conn Connection to be used for creating statements.
     */
    ConnectionMonitor(Connection conn, PreparedStatementCache pstmtCache) {
        this.conn = conn;
        this.pstmtCache = pstmtCache;
        // Each monitor tracks only the statements it created itself.
        cs = new CheckStatements();
    }


    public Statement createStatement() throws SQLException, DatabaseCoreException {
        // Every method calls check() first, so after invalidateConnection they all throw
        // ERROR_NO_TRANSACTION.
        check();
        Statement stmt = conn.createStatement();
        cs.addStatement(stmt);
        return stmt;
    }

    public Statement createScrollableStatement() throws SQLException, DatabaseCoreException {
        check();
        Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        cs.addStatement(stmt);
        return stmt;
    }

    public Statement createUpdatableStatement() throws SQLException, DatabaseCoreException {
        check();
        Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        cs.addStatement(stmt);
        return stmt;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException, DatabaseCoreException {
        check();
        PreparedStatement stmt = null;
        if (pstmtCache != null) {
            // A cached statement is registered like a fresh one. If the cache hands out the same
            // object twice while it is open, CheckStatements keeps one entry.
            stmt = pstmtCache.getPreparedStatement(conn, sql);
        } else {
            stmt = conn.prepareStatement(sql);
        }
        cs.addStatement(stmt);
        return stmt;
    }

    /**
     * Commit everything down there.
     * @throws SQLException
     */
    protected void commit() throws SQLException, DatabaseCoreException {
        check();
        // When statement checking is on, an open statement makes this throw before conn.commit, so
        // nothing is committed. The registry is cleared either way.
        cs.checkUnclosedStatements();
        conn.commit();
    }

    /**
     * Roll back everything down there.
     * @throws SQLException
     */
    protected void rollback() throws SQLException, DatabaseCoreException {
        check();
        // As in commit, an open statement makes this throw before conn.rollback runs.
        cs.checkUnclosedStatements();
        conn.rollback();
    }

    /**
     * After call to this method no network communication will be performed.
     * However, all the operation in memory will work. The main reason for
     * this method is to stressed that the methods on the connection object will
     * be locked down and no connection will be performed when the final
     * method is called.
     */
    protected void invalidateConnection() {
        // Statements already created stay open. After this they can no longer be closed through
        // close(Statement), since it calls check() first.
        conn = null;
    }

    protected void check() throws DatabaseCoreException {
        if (conn == null) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_NO_TRANSACTION, DatabaseCoreBundle.getString("ERROR_12031_NoTransaction"));
        }
    }

    public void close(Statement stmt) throws SQLException, DatabaseCoreException {
        check();
        // remove it.
        cs.removeStatement(stmt);
        stmt.close();
    }

    /**
     * Utility method used to get the connection that is used internally by this
     * connection monitor.
     * @return Underlied connection
     * @throws com.ixretia.database.DatabaseCoreException In case the <code>conn</code> field is null.
     */
    protected Connection getUnderliedConnection() throws DatabaseCoreException {
        check();
        return conn;
    }

    /**
     * Execute update statement, such as INSERT or DELETE.
     * It gets PreparedStatement instead of String.
     * <p>
     * The prepared statement is not closed by this method.
     * </p>
     * @param stmt prepared statement to be executed.
     * @return int value return from the statement.executeUpdate() method.
     * @throws java.sql.SQLException
     * @throws com.ixretia.database.DatabaseCoreException
     */
    public int executeUpdate(PreparedStatement stmt) throws SQLException, DatabaseCoreException {
        check();

        try {
            // The statement stays open and registered. The caller must pass it to
            // close(Statement).
            return stmt.executeUpdate();
        } catch (SQLException e) {
            log.debug("executeUpdate FAILED: executeUpdate # "+e.getErrorCode()+" : "+e.getSQLState(),e);
            throw e;
        }
    }

    /**
     * Execute update statement, such as INSERT or DELETE.
     * This method also closes the statement once the SQL command has
     * finished.
     * @param update to be executed update string.
     * @return int value return from the statement.executeUpdate() method.
     * @throws java.sql.SQLException
     * @throws com.ixretia.database.DatabaseCoreException
     */
    public int executeUpdate(String update) throws SQLException, DatabaseCoreException {
        check();

        Statement stmt = null;
        try {
            // createStatement registers the statement and the finally block unregisters and closes
            // it, also when executeUpdate fails.
            stmt = createStatement();
            return stmt.executeUpdate(update);
        } catch (SQLException e) {
            log.error("executeUpdate FAILED: executeUpdate \""+update+"\" # "+e.getErrorCode()+" : "+e.getSQLState(),e);
            throw e;
        } finally {
            if (stmt != null) {
                close(stmt);
            }
        }
    }

    /**
     * Execute query with prepared statement.
     * Pray, that you don't forget to close the ResultSet
     * instance.
     *
     * Opened resultSet is not closed after method call from
     * funcional reasons.
     */
    public ResultSet executeQuery(PreparedStatement stmt) throws SQLException, DatabaseCoreException {
        check();
        try {
            // The caller owns the ResultSet and must close it. The statement stays registered
            // until close(Statement).
            return stmt.executeQuery();
        } catch (SQLException e) {
            log.debug("executeQuery FAILED: executeQuery",e);
            throw e;
        }
    }

    /**
     * Execute query. Resulset is not closed for purpose of the
     * functionality.
     *
     * Statement that is send into the call from here is not closed.
     */
    public ResultSet executeQuery(Statement stmt, String query) throws SQLException, DatabaseCoreException {
        check();
        try {
            return stmt.executeQuery(query);
        } catch (SQLException e) {
            log.debug("executeQuery FAILED: executeQuery", e);
            throw e;
        }
    }

    /**
     * Return metadata for the underlied connection.
     * @return  Metadata from DatabaseMetaData interface
     * @throws DatabaseCoreException
     */
    public DatabaseMetaData getMetaData() throws SQLException, DatabaseCoreException {
        check();
        return conn.getMetaData();
    }

}
