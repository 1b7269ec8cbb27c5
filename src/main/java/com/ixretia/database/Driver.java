package com.ixretia.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface to get connections.
 * <p>
 * All drivers implementation must implement this interface
 *
 * @spi
 */
public interface Driver {

    /**
     * get connection
     *
     * @return database connection
     */
    public Connection getConnection() throws SQLException, DatabaseCoreException;

    /**
     * get dummy query used to check connection
     *
     * @return SQL query
     */
    public String getDummyQuery();
}
