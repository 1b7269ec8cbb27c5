package com.ixretia.database;

/**
 * Error codes for database core component.
 */
public class DatabaseCoreErrorCodes {

    /**
     * Error Codes for backend
     */
    public final static int ERROR_JDBC_DRIVER_NOT_FOUND = 12001;

    /**
     * Error Codes for driver manager
     */
    public final static int ERROR_DRIVER_NOT_FOUND = 12011;
    /**
     * Codes are grouped by tens per component, and bundle keys carry the same number, e.g.
     * ERROR_12044_MissingDbMapping_P1 for 12044.
     */
    public final static int ERROR_DRIVER_INSTANTIATION = 12012;
    public final static int ERROR_DRIVER_ILLEGAL_ACCESS = 12013;

    /**
     * Error Codes for Connection pool
     */
    public final static int ERROR_OBTAIN_CONNECTION = 12021;

    /**
     * Error Codes for Transaction Manager
     */
    public final static int ERROR_NO_TRANSACTION = 12031;
    public final static int ERROR_IN_TRANSACTION = 12032;
    public final static int ERROR_COMMIT_ROLLBACK = 12033;
    public final static int ERROR_END_TRANSACTION = 12034;
    public final static int ERROR_STATEMENT_NOT_CLOSED = 12035;

    /**
     * Error Codes for config
     */
    public final static int ERROR_NO_CONFIGURATION = 12041;
    public final static int ERROR_MISSING_ELEMENT = 12042;
    public final static int ERROR_MISSING_DB_MAPPINGS = 12043;
    /**
     * Database.init reports this singular code when one interface has no mapping for the current
     * database type.
     */
    public final static int ERROR_MISSING_DB_MAPPING = 12044;


    /**
     * Error Codes for Database Api
     */
    public final static int ERROR_COMPONENT_NOT_FOUND = 12051;
    public final static int ERROR_COMPONENT_INSTANTIATION = 12052;
    public final static int ERROR_COMPONENT_ILLEGAL_ACCESS = 12053;

    /**
     * These two form the 1206x group, which has no heading of its own.
     */
    public final static int ERROR_UNCLOSED_STATEMENT = 12061;
    public final static int ERROR_CLOSE_CONNECTION = 12062;
}
