/*
 * Driver connection settings as plain getter and setter pairs: database type, host, port, user
 * credentials and database name.
 */
package com.ixretia.database.config;

public interface DriverProperty {
    String getType();
    void setType(String value);
    String getHostname();
    void setHostname(String value);
    int getPort();
    void setPort(int value);
    String getUserName();
    void setUserName(String value);
    String getUserPassword();
    void setUserPassword(String value);
    String getDbName();
    void setDbName(String value);
}
