/*
 * Closes every connection of the given pool, propagating its SQLException.
 */
package com.ixretia.database;

import java.sql.SQLException;

public class Shutdown extends DatabaseApi {

    /**
     * Closes all open JDBC connections.
     */
    public void shutdown(ConnectionPool connectionPool) throws SQLException {
        connectionPool.closeConnections();
    }
}
