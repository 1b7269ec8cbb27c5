/*
 * Keeps idle prepared statements per connection and exact SQL text, so a later request for the
 * same pair reuses one instead of preparing it again. getPreparedStatement takes a matching idle
 * entry out of the map or prepares a new statement, wraps it and records the wrapper as in use.
 * Closing the wrapper resets it and hands it to releasePreparedStatement, which caches it unless
 * the cache is full, the pair is already cached, or the wrapper was detached. The counter, nested
 * map and in-use set are shared state guarded by the cache's monitor, which the wrapper's close
 * also takes.
 */
package com.ixretia.database;

import com.idoox.debug.Category;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Cache class for PreparedStatements.
 */
class PreparedStatementCache {
    /**
     * Receives the errors from statements that fail to close during destroy.
     */
    private static Category log = Category.getCategory(PreparedStatementCache.class.getName());

    /**
     * Upper bound on idle cached statements summed over all connections; statements handed out are
     * not counted, and with 0 nothing is ever cached.
     */
    private final int capacity;
    /**
     * Count of wrappers held in the inner maps of connToPstmts; it must change whenever an
     * inner-map entry is added or removed, as in insertPstmtInfo, removePstmtWrapper,
     * closeConnection and destroy.
     */
    private int size;
    /**
     * Holds at most one idle wrapper per connection and SQL string; a connection's inner map stays
     * present, possibly empty, after its last entry is taken.
     */
    private Map connToPstmts;    // Map:Connection(nonull), Map<String, PreparedStatementWrapper>
    /**
     * Membership is what makes a wrapper's close act; the wrapper does not override equals, so the
     * set matches by identity.
     */
    private Set usedPstmt;       // Set:PreparedStatementWrapper

    PreparedStatementCache(int capacity) {
        this.capacity = capacity;
        connToPstmts = new HashMap();
        usedPstmt = new HashSet();
        size = 0;
    }

    /**
     * Releases all related connection objects.
     */
    synchronized void destroy() {
        // Each cached statement is closed on its own: a failing close is logged and the loop goes
        // on to the rest.
        for (Iterator mapI = connToPstmts.values().iterator(); mapI.hasNext();) {
            Map wrMap = (Map) mapI.next();

            for (Iterator wrI = wrMap.values().iterator(); wrI.hasNext();) {
                PreparedStatementWrapper cwr = (PreparedStatementWrapper) wrI.next();
                try {
                    cwr.destroy();
                } catch (SQLException e) {
                    log.error("Cannot close prepared statement", e);
                }
            }
            wrMap.clear();
        }
        connToPstmts.clear();
        // Zero is correct here because every inner map was emptied above.
        size = 0;

        // also destroy the statements currently handed out
        for (Iterator upstI = usedPstmt.iterator(); upstI.hasNext();) {
            // After this the holder's close finds the wrapper outside usedPstmt and returns
            // without caching it.
            PreparedStatementWrapper cwr = (PreparedStatementWrapper) upstI.next();
            try {
                cwr.destroy();
            } catch (SQLException e) {
                log.error("Cannot close prepared statement", e);
            }
        }
        usedPstmt.clear();
    }

    /**
     * Runs destroy when the cache is collected and chains to the superclass finalizer even if
     * destroy throws.
     */
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns a cached or new PreparedStatement.
     */
    synchronized PreparedStatement getPreparedStatement(Connection conn, String sql) throws SQLException {
        // Taking the idle entry out of the map, instead of reading it, keeps two callers from
        // sharing one statement: a second request for the same pair while the first is out finds
        // nothing and prepares its own.
        PreparedStatementWrapper pstmtWrapper = removePstmtWrapper(conn, sql);
        if (pstmtWrapper == null) {
            // A failure to prepare propagates before anything is recorded, so the cache is
            // unchanged.
            PreparedStatement newPstmt = conn.prepareStatement(sql);
            pstmtWrapper = new PreparedStatementWrapper(conn, sql, newPstmt);
        } else {
            // a wrapper of its own for each caller, so closing an earlier one again does nothing
            pstmtWrapper = new PreparedStatementWrapper(conn, sql, pstmtWrapper.wrappedPstmt);
        }

        // The set compares by identity, so the fresh wrapper from the else branch counts as a
        // different entry from the one just taken out of the map.
        usedPstmt.add(pstmtWrapper);
        return pstmtWrapper;
    }

    /**
     * Releases all PreparedStatements connected to conn from cache.
     */
    synchronized void closeConnection(Connection conn) throws SQLException {
        // the statements of conn still handed out are not cached when closed
        for (Iterator usedIter = usedPstmt.iterator(); usedIter.hasNext();) {
            // Nulling conn, rather than removing the wrapper from usedPstmt, lets the holder's
            // close still close its result set and clear parameters, while insertPstmtInfo then
            // declines to cache it.
            PreparedStatementWrapper pstmtWrapper = (PreparedStatementWrapper)usedIter.next();
            // Connections are matched by reference here.
            if (pstmtWrapper.conn == conn)
                pstmtWrapper.conn = null;
        }
        Map toPstmts = (Map)connToPstmts.remove(conn);
        if (toPstmts == null) {
            // no calls were used with this connection
            return;
        }
        // Example: with three idle statements cached for conn and size 5, size drops to 2 before
        // those three are closed.
        size -= toPstmts.size();

        // destroy all in toPstmts
        for (Iterator pstmtIter = toPstmts.values().iterator(); pstmtIter.hasNext();) {
            PreparedStatementWrapper pstmtWrapper = (PreparedStatementWrapper)pstmtIter.next();
            pstmtWrapper.destroy();
        }
    }

    /** Called from PreparedStatementWrapper.close() to return the Statement to an available position */
    private synchronized void releasePreparedStatement(PreparedStatementWrapper pstmtWrapper) throws SQLException {
        // Called by close after the reset succeeded; removing the wrapper from usedPstmt under the
        // lock makes a second close of the same wrapper return early.
        usedPstmt.remove(pstmtWrapper);
        insertPstmtInfo(pstmtWrapper);
    }

    /**
     * Only releasePreparedStatement calls this, with the cache monitor held; it either keeps the
     * wrapper as the idle entry for its connection and SQL or closes its statement.
     */
    private void insertPstmtInfo(PreparedStatementWrapper pstmtWrapper) throws SQLException {
        if (pstmtWrapper.conn == null)
            return;     // already destroyed

        // Statements whose runtime class has exactly this name are closed on every release and
        // never cached, so each request for them prepares a new one.
        if (pstmtWrapper.wrappedPstmt.getClass().getName().equals("oracle.jdbc.driver.T4CPreparedStatement")) {
            pstmtWrapper.destroy();
            return;
        }

        // Example: with capacity 2 and size 2, a third released statement takes the else branch
        // and is closed; once getPreparedStatement takes one out (size 1), the next release is
        // cached again.
        if (size < capacity) {
            Map mapForConn = (Map)connToPstmts.get(pstmtWrapper.conn);
            // The inner map is created on the first release for a connection, not when a statement
            // is first prepared.
            if (mapForConn == null) {
                mapForConn = new HashMap();
                connToPstmts.put(pstmtWrapper.conn, mapForConn);
            }

            // put this statement to cache
            if (mapForConn.containsKey(pstmtWrapper.sql)) {
                // we already have an statement instance in the cache
                // so just destroy the new one
                pstmtWrapper.destroy();
            } else {
                // The key is the exact SQL string, so texts that differ only in case or whitespace
                // are cached separately.
                mapForConn.put(pstmtWrapper.sql, pstmtWrapper);
                ++size;
            }
        } else {
            // This is too many statements forget it
            pstmtWrapper.destroy();
        }
    }

    /**
     * Returns the previous stored PreparedStatementWrapper instance.
     * returns null if not found.
     */
    private PreparedStatementWrapper removePstmtWrapper(Connection forConn, String forSql) {
        // Only getPreparedStatement calls this, with the cache monitor held.
        Map mapForConn = (Map)connToPstmts.get(forConn);
        if (mapForConn == null)
            return null;

        // size counts only idle entries, so taking one out decrements it; a miss leaves size
        // unchanged.
        PreparedStatementWrapper pstmtWrapper = (PreparedStatementWrapper)mapForConn.remove(forSql);
        if (pstmtWrapper != null)
            --size;
        return pstmtWrapper;
    }


    /**
     * Forwards most PreparedStatement calls unchanged to the driver statement, refuses
     * getConnection, and turns close into a reset followed by a return to the cache. It remembers
     * the last result set and whether max rows was changed so close can undo both before reuse. A
     * null conn marks a destroyed or detached wrapper, which is never cached.
     */
    private final class PreparedStatementWrapper implements PreparedStatement {
        /**
         * Set to null by destroy or by closeConnection; insertPstmtInfo uses that to skip caching.
         */
        private Connection conn;
        /**
         * The inner-map key under which this wrapper is cached.
         */
        private String sql;
        private PreparedStatement wrappedPstmt;
        /**
         * Set only by executeQuery and getResultSet; a result set from execute is tracked only if
         * it is then fetched through getResultSet.
         */
        private ResultSet lastResultSet;
        /**
         * True after any setMaxRows call, even one with 0, until close restores the limit.
         */
        private boolean resetMaxRows;
        PreparedStatementWrapper(Connection conn, String sql, PreparedStatement wrappedPstmt) {
            // Each argument is checked, so no wrapper starts out with the null conn that marks a
            // destroyed one.
            if (wrappedPstmt == null)
                throw new NullPointerException("Parameter wrappedPstmt is null");
            if (conn == null)
                throw new NullPointerException("Parameter conn is null");
            if (sql == null)
                throw new NullPointerException("Parameter sql is null");

            this.conn = conn;
            this.sql = sql;
            this.wrappedPstmt = wrappedPstmt;
            lastResultSet = null;
        }

        /**
         * Closes the PreparedStatement (stored in wrappedPstmt), and throws the other stored parameters
         * to destroy (conn, sql, ...)
         */
        void destroy() throws SQLException {
            // wrappedPstmt is closed but kept, so later forwarded calls reach a closed driver
            // statement; clearing conn keeps insertPstmtInfo from caching this wrapper.
            if (wrappedPstmt != null) {
                wrappedPstmt.close();
            }
            conn = null;
            sql = null;
            lastResultSet = null;
        }

        public ResultSet executeQuery() throws SQLException {
            lastResultSet = wrappedPstmt.executeQuery();
            return lastResultSet;
        }
        public int executeUpdate() throws SQLException {
            return wrappedPstmt.executeUpdate();
        }
        public void setNull(int parameterIndex, int sqlType) throws SQLException {
            wrappedPstmt.setNull(parameterIndex, sqlType);
        }
        public void setBoolean(int parameterIndex, boolean x) throws SQLException {
            wrappedPstmt.setBoolean(parameterIndex, x);
        }
        public void setByte(int parameterIndex, byte x) throws SQLException {
            wrappedPstmt.setByte(parameterIndex, x);
        }
        public void setShort(int parameterIndex, short x) throws SQLException {
            wrappedPstmt.setShort(parameterIndex, x);
        }
        public void setInt(int parameterIndex, int x) throws SQLException {
            wrappedPstmt.setInt(parameterIndex, x);
        }
        public void setLong(int parameterIndex, long x) throws SQLException {
            wrappedPstmt.setLong(parameterIndex, x);
        }
        public void setFloat(int parameterIndex, float x) throws SQLException {
            wrappedPstmt.setFloat(parameterIndex, x);
        }
        public void setDouble(int parameterIndex, double x) throws SQLException {
            wrappedPstmt.setDouble(parameterIndex, x);
        }
        public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
            wrappedPstmt.setBigDecimal(parameterIndex, x);
        }
        public void setString(int parameterIndex, String x) throws SQLException {
            wrappedPstmt.setString(parameterIndex, x);
        }
        public void setBytes(int parameterIndex, byte[] x) throws SQLException {
            wrappedPstmt.setBytes(parameterIndex, x);
        }
        public void setDate(int parameterIndex, Date x) throws SQLException {
            wrappedPstmt.setDate(parameterIndex, x);
        }
        public void setTime(int parameterIndex, Time x) throws SQLException {
            wrappedPstmt.setTime(parameterIndex, x);
        }
        public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
            wrappedPstmt.setTimestamp(parameterIndex, x);
        }
        public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
            wrappedPstmt.setAsciiStream(parameterIndex, x, length);
        }
        public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
            wrappedPstmt.setUnicodeStream(parameterIndex, x, length);
        }
        public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
            wrappedPstmt.setBinaryStream(parameterIndex, x, length);
        }
        public void clearParameters() throws SQLException {
            wrappedPstmt.clearParameters();
        }
        public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
            wrappedPstmt.setObject(parameterIndex, x, targetSqlType, scale);
        }
        public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
            wrappedPstmt.setObject(parameterIndex, x, targetSqlType);
        }
        public void setObject(int parameterIndex, Object x) throws SQLException {
            wrappedPstmt.setObject(parameterIndex, x);
        }
        public boolean execute() throws SQLException {
            return wrappedPstmt.execute();
        }
        public void addBatch() throws SQLException {
            wrappedPstmt.addBatch();
        }
        public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
            wrappedPstmt.setCharacterStream(parameterIndex, reader, length);
        }
        public void setRef(int i, Ref x) throws SQLException {
            wrappedPstmt.setRef(i, x);
        }
        public void setBlob(int i, Blob x) throws SQLException {
            wrappedPstmt.setBlob(i, x);
        }
        public void setClob(int i, Clob x) throws SQLException {
            wrappedPstmt.setClob(i, x);
        }
        public void setArray(int i, Array x) throws SQLException {
            wrappedPstmt.setArray(i, x);
        }
        public ResultSetMetaData getMetaData() throws SQLException {
            return wrappedPstmt.getMetaData();
        }
        public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
            wrappedPstmt.setDate(parameterIndex, x, cal);
        }
        public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
            wrappedPstmt.setTime(parameterIndex, x, cal);
        }
        public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
            wrappedPstmt.setTimestamp(parameterIndex, x, cal);
        }
        public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
            wrappedPstmt.setNull(paramIndex, sqlType, typeName);
        }
        public void setURL(int parameterIndex, URL x) throws SQLException {
            wrappedPstmt.setURL(parameterIndex, x);
        }
        public ParameterMetaData getParameterMetaData() throws SQLException {
            return wrappedPstmt.getParameterMetaData();
        }

        // ---------------- interface Statement ---------------

        public ResultSet executeQuery(String sql) throws SQLException {
            // A query run through the Statement form is tracked for close the same way as
            // executeQuery().
            lastResultSet = wrappedPstmt.executeQuery(sql);
            return lastResultSet;
        }

        public int executeUpdate(String sql) throws SQLException {
            return wrappedPstmt.executeUpdate(sql);
        }

        public void close() throws SQLException {
            // The membership test takes the cache monitor because usedPstmt is shared with the
            // cache's synchronized methods; the driver calls below run without holding it.
            synchronized (PreparedStatementCache.this) {
                if (!usedPstmt.contains(this))
                    return;     // already closed
            }
            try {
                if (lastResultSet != null) {
                    lastResultSet.close();        //close the ResultSet of the last query first
                    lastResultSet = null;
                }

                // A max rows value of 0 means no limit in JDBC, so the next user of the cached
                // statement does not inherit this caller's limit.
                if (resetMaxRows) {
                    resetMaxRows = false;
                    wrappedPstmt.setMaxRows(0); // reset the max rows
                }

                // Keeps values bound by this caller from carrying over into the next use of the
                // reused statement.
                clearParameters();
            } catch (SQLException e) {
                // not returned to the cache: its statement is closed
                synchronized (PreparedStatementCache.this) {
                    usedPstmt.remove(this);
                }
                // destroy also nulls conn, so nothing can cache this wrapper later.
                destroy();
                throw e;
            }

            // return the statement to the cache
            releasePreparedStatement(this);
        }

        public int getMaxFieldSize() throws SQLException {
            return wrappedPstmt.getMaxFieldSize();
        }

        public void setMaxFieldSize(int max) throws SQLException {
            wrappedPstmt.setMaxFieldSize(max);
        }

        public int getMaxRows() throws SQLException {
            return wrappedPstmt.getMaxRows();
        }

        public void setMaxRows(int max) throws SQLException {
            // The flag is set before forwarding, so close resets the limit even if the driver
            // rejects the value.
            resetMaxRows = true;
            wrappedPstmt.setMaxRows(max);
        }

        public void setEscapeProcessing(boolean enable) throws SQLException {
            wrappedPstmt.setEscapeProcessing(enable);
        }

        public int getQueryTimeout() throws SQLException {
            return wrappedPstmt.getQueryTimeout();
        }

        public void setQueryTimeout(int seconds) throws SQLException {
            wrappedPstmt.setQueryTimeout(seconds);
        }

        public void cancel() throws SQLException {
            wrappedPstmt.cancel();
        }

        public SQLWarning getWarnings() throws SQLException {
            return wrappedPstmt.getWarnings();
        }

        public void clearWarnings() throws SQLException {
            wrappedPstmt.clearWarnings();
        }

        public void setCursorName(String name) throws SQLException {
            wrappedPstmt.setCursorName(name);
        }

        public boolean execute(String sql) throws SQLException {
            return wrappedPstmt.execute(sql);
        }

        public ResultSet getResultSet() throws SQLException {
            // Tracking here also covers result sets obtained after execute().
            lastResultSet = wrappedPstmt.getResultSet();
            return lastResultSet;
        }

        public int getUpdateCount() throws SQLException {
            return wrappedPstmt.getUpdateCount();
        }

        public boolean getMoreResults() throws SQLException {
            return wrappedPstmt.getMoreResults();
        }

        public void setFetchDirection(int direction) throws SQLException {
            wrappedPstmt.setFetchDirection(direction);
        }

        public int getFetchDirection() throws SQLException {
            return wrappedPstmt.getFetchDirection();
        }

        public void setFetchSize(int rows) throws SQLException {
            wrappedPstmt.setFetchSize(rows);
        }

        public int getFetchSize() throws SQLException {
            return wrappedPstmt.getFetchSize();
        }

        public int getResultSetConcurrency() throws SQLException {
            return wrappedPstmt.getResultSetConcurrency();
        }

        public int getResultSetType() throws SQLException {
            return wrappedPstmt.getResultSetType();
        }

        public void addBatch(String sql) throws SQLException {
            wrappedPstmt.addBatch(sql);
        }

        public void clearBatch() throws SQLException {
            wrappedPstmt.clearBatch();
        }

        public int[] executeBatch() throws SQLException {
            return wrappedPstmt.executeBatch();
        }

        public Connection getConnection() throws SQLException {
            // Refused with UnsupportedOperationException, an unchecked exception, rather than with
            // SQLException.
            throw new UnsupportedOperationException("getConnection is forbidden");
        }

        public boolean getMoreResults(int current) throws SQLException {
            return wrappedPstmt.getMoreResults(current);
        }

        public ResultSet getGeneratedKeys() throws SQLException {
            return wrappedPstmt.getGeneratedKeys();
        }

        public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
            return wrappedPstmt.executeUpdate(sql, autoGeneratedKeys);
        }

        public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
            return wrappedPstmt.executeUpdate(sql, columnIndexes);
        }

        public int executeUpdate(String sql, String[] columnNames) throws SQLException {
            return wrappedPstmt.executeUpdate(sql, columnNames);
        }

        public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
            return wrappedPstmt.execute(sql, autoGeneratedKeys);
        }

        public boolean execute(String sql, int[] columnIndexes) throws SQLException {
            return wrappedPstmt.execute(sql, columnIndexes);
        }

        public boolean execute(String sql, String[] columnNames) throws SQLException {
            return wrappedPstmt.execute(sql, columnNames);
        }

        public int getResultSetHoldability() throws SQLException {
            return wrappedPstmt.getResultSetHoldability();
        }
        // ---------------- methods added by later JDBC versions ---------------

        public void setRowId(int parameterIndex, RowId x) throws SQLException {
            wrappedPstmt.setRowId(parameterIndex, x);
        }
        public void setNString(int parameterIndex, String value) throws SQLException {
            wrappedPstmt.setNString(parameterIndex, value);
        }
        public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
            wrappedPstmt.setNCharacterStream(parameterIndex, value, length);
        }
        public void setNClob(int parameterIndex, NClob value) throws SQLException {
            wrappedPstmt.setNClob(parameterIndex, value);
        }
        public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
            wrappedPstmt.setClob(parameterIndex, reader, length);
        }
        public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
            wrappedPstmt.setBlob(parameterIndex, inputStream, length);
        }
        public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
            wrappedPstmt.setNClob(parameterIndex, reader, length);
        }
        public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
            wrappedPstmt.setSQLXML(parameterIndex, xmlObject);
        }
        public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
            wrappedPstmt.setAsciiStream(parameterIndex, x, length);
        }
        public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
            wrappedPstmt.setBinaryStream(parameterIndex, x, length);
        }
        public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
            wrappedPstmt.setCharacterStream(parameterIndex, reader, length);
        }
        public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
            wrappedPstmt.setAsciiStream(parameterIndex, x);
        }
        public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
            wrappedPstmt.setBinaryStream(parameterIndex, x);
        }
        public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
            wrappedPstmt.setCharacterStream(parameterIndex, reader);
        }
        public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
            wrappedPstmt.setNCharacterStream(parameterIndex, value);
        }
        public void setClob(int parameterIndex, Reader reader) throws SQLException {
            wrappedPstmt.setClob(parameterIndex, reader);
        }
        public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
            wrappedPstmt.setBlob(parameterIndex, inputStream);
        }
        public void setNClob(int parameterIndex, Reader reader) throws SQLException {
            wrappedPstmt.setNClob(parameterIndex, reader);
        }
        public boolean isClosed() throws SQLException {
            return wrappedPstmt.isClosed();
        }
        public void setPoolable(boolean poolable) throws SQLException {
            wrappedPstmt.setPoolable(poolable);
        }
        public boolean isPoolable() throws SQLException {
            return wrappedPstmt.isPoolable();
        }
        public void closeOnCompletion() throws SQLException {
            wrappedPstmt.closeOnCompletion();
        }
        public boolean isCloseOnCompletion() throws SQLException {
            return wrappedPstmt.isCloseOnCompletion();
        }
        public Object unwrap(Class iface) throws SQLException {
            return wrappedPstmt.unwrap(iface);
        }
        public boolean isWrapperFor(Class iface) throws SQLException {
            return wrappedPstmt.isWrapperFor(iface);
        }
    }
}
