/*
 * Typed accessors over the database configuration XML: one Database element carrying a
 * DriverProperty and a ConnectionPool, a DatabaseMappings list of typed DatabaseMapping entries,
 * and a BackendMapping. Both DatabaseMapping and BackendMapping hold lists of InterfaceMapping
 * pairs of interface name and class name. Single elements have newX, getX and setX accessors;
 * lists add an addX method and take or return arrays.
 */
package com.ixretia.database.config;

/**
 * Configuration XML counterpart.
 */
public interface DatabaseConfig {
    Database newDatabase();
    Database getDatabase();
    void setDatabase(Database value);
    DatabaseMappings newDatabaseMappings();
    DatabaseMappings getDatabaseMappings();
    void setDatabaseMappings(DatabaseMappings value);
    BackendMapping newBackendMapping();
    BackendMapping getBackendMapping();
    void setBackendMapping(BackendMapping value);
    interface Database {
        DriverProperty newDriverProperty();
        DriverProperty getDriverProperty();
        void setDriverProperty(DriverProperty value);
        ConnectionPool newConnectionPool();
        ConnectionPool getConnectionPool();
        void setConnectionPool(ConnectionPool value);
    }
    interface DatabaseMappings {
        DatabaseMapping[] getDatabaseMapping();
        void setDatabaseMapping(DatabaseMapping[] value);
        void addDatabaseMapping(DatabaseMapping value);
        DatabaseMapping newDatabaseMapping();
    }
    interface DatabaseMapping {
        String getType();
        void setType(String value);
        InterfaceMapping[] getInterfaceMapping();
        void setInterfaceMapping(InterfaceMapping[] value);
        void addInterfaceMapping(InterfaceMapping value);
        InterfaceMapping newInterfaceMapping();
    }
    interface InterfaceMapping {
        String getInterfaceName();
        void setInterfaceName(String value);
        String getClassName();
        void setClassName(String value);
    }
    /**
     * Has the same InterfaceMapping list as DatabaseMapping, but no type attribute.
     */
    interface BackendMapping {
        InterfaceMapping[] getInterfaceMapping();
        void setInterfaceMapping(InterfaceMapping[] value);
        void addInterfaceMapping(InterfaceMapping value);
        InterfaceMapping newInterfaceMapping();
    }
}
