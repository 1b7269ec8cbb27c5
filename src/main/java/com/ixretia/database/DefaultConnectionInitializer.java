package com.ixretia.database;

import com.idoox.debug.Category;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Default connection initializer.
 *
 * @see ConnectionInitializer
 *
 * @spi
 */
public class DefaultConnectionInitializer implements ConnectionInitializer {
    private static final int TRANSACTION_ISOLATION_LEVEL = Connection.TRANSACTION_READ_COMMITTED;

    private static final Category log = Category.getCategory("com.ixretia.database.DefaultConnectionInitializer");

    /**
     *
     * Initialize connection.
     *
     * @param conn Connection to initialize.
     *
     * @exception SQLException if the connection cannot be initialized.
     *
     */
    public void initConnection(Connection conn) throws SQLException {

        DatabaseMetaData metadata = conn.getMetaData();

        // The isolation level is set only when supported; otherwise the driver's default stays.
        if (metadata.supportsTransactionIsolationLevel(TRANSACTION_ISOLATION_LEVEL)) {
            conn.setTransactionIsolation(TRANSACTION_ISOLATION_LEVEL);
        }

        // Connections start in manual commit; getNoTxConnection switches to autocommit and
        // releaseNoTxConnection restores false.
        conn.setAutoCommit(false);
    }
}
