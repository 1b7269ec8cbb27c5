/*
 * Bean-style access to connection pool settings: default and maximum size, cleaning interval, and
 * prepared statement cache size.
 */
package com.ixretia.database.config;

public interface ConnectionPool {

    int getDefaultPoolSize();

    void setDefaultPoolSize(int value);
    
    int getMaxPoolSize();

    void setMaxPoolSize(int value);

    int getPoolCleaningInterval();
    
    void setPoolCleaningInterval(int value);

    int getPreparedStatementCacheSize();

    void setPreparedStatementCacheSize(int value);
}
