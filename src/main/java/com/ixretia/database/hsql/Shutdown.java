/*
 * Shuts an HSQL database down through the pool with SHUTDOWN COMPACT and then always passes on to
 * the base Shutdown. Nested finally blocks close the statement and return the connection even when
 * an inner step throws.
 */
package com.ixretia.database.hsql;

import com.idoox.debug.Category;
import com.ixretia.database.ConnectionPool;
import com.ixretia.database.DatabaseCoreException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Shutdown the HSQL database using SHUTDOWN COMPACT
 *
 */
public class Shutdown extends com.ixretia.database.Shutdown
{
    private static Category log = Category.getCategory("com.ixretia.database.hsql.Shutdown");

    public void shutdown(ConnectionPool connectionPool) throws SQLException
    {
        try
        {
            Connection conn = connectionPool.getConnection();
            try
            {
                Statement stmt = conn.createStatement();
                try
                {
                    stmt.executeUpdate("SHUTDOWN COMPACT");
                }
                finally
                {
                    stmt.close();
                }
            }
            finally
            {
                connectionPool.releaseConnection(conn);
            }
        } 
        catch (SQLException e)
        {
            log.error("SQLException:", e);
            throw e;
        } 
        catch (DatabaseCoreException e)
        {
            log.error("DatabaseCoreException:", e);
            // A pool error is turned into an SQLException with the original as its cause, to fit
            // the declared throws clause.
            throw new SQLException(e.getMessage(), e);
        }
        finally
        {
            // Runs after success and after either failure, so the base shutdown is never skipped.
            super.shutdown(connectionPool);
        }
    }

}
