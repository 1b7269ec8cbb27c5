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
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("SHUTDOWN COMPACT");
            stmt.close();
            connectionPool.releaseConnection(conn);
            super.shutdown(connectionPool);
        } 
        catch (SQLException e)
        {
            log.error("SQLException:", e);
        } 
        catch (DatabaseCoreException e)
        {
            log.error("DatabaseCoreException:", e);
        }
    }

}
