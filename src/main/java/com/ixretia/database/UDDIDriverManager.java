/*
 * Extends DriverManager so that every connection it returns has first been passed to a
 * ConnectionInitializerManager; getConnection is synchronized, so on one instance obtaining and
 * initializing a connection never overlap.
 */
package com.ixretia.database;

import java.sql.Connection;
import java.sql.SQLException;

public class UDDIDriverManager extends DriverManager {

    private ConnectionInitializerManager connectionInitializer;

    public UDDIDriverManager(ConnectionInitializerManager connectionInitializer) {
        this.connectionInitializer = connectionInitializer;
    }

    public synchronized Connection getConnection() throws SQLException, DatabaseCoreException {
        Connection connection = super.getConnection();
        connectionInitializer.initConnection(connection);
        return connection;
    }
                
}
