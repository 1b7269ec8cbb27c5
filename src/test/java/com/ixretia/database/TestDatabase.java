package com.ixretia.database;

import com.ixretia.database.config.ConfigHelper;

/**
 * Starts the database core as the server does, from the configuration directory
 * given by the system property test.conf.dir (conf by default).
 */
public class TestDatabase {

    public static String confDir() {
        // Relative to the working directory when the property is not set.
        return System.getProperty("test.conf.dir", "conf");
    }

    public static ApiManager start() throws Exception {
        // The configuration must be read before the "database" ApiManager is requested.
        ConfigHelper.init(confDir(), "database.xml");
        return ApiManager.getApiManager("database");
    }

    /** Runs a statement outside transactions; with ignoreErrors, a failing statement is skipped. */
    public static void execute(String sql, boolean ignoreErrors) throws Exception {
        Database db = ApiManager.getApiManager("database").getDatabase();
        ConnectionMonitor conn = db.getNoTxConnection();
        try {
            conn.executeUpdate(sql);
        } catch (java.sql.SQLException e) {
            if (!ignoreErrors) {
                throw e;
            }
        } finally {
            // Released in finally, so failing statements, ignored or not, do not drain the pool.
            db.releaseNoTxConnection(conn);
        }
    }
}
