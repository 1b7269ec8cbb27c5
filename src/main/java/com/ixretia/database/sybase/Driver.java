package com.ixretia.database.sybase;

import com.idoox.debug.Category;
import com.ixretia.database.ConfigurableDriver;
import com.ixretia.database.DatabaseCoreBundle;
import com.ixretia.database.DatabaseCoreErrorCodes;
import com.ixretia.database.DatabaseCoreException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Driver for Sybase.
 */
public class Driver extends ConfigurableDriver {
    private static Category log = Category.getCategory("com.ixretia.database.sybase.Driver");

    private static final String jdbcDriverClassName = "com.sybase.jdbc2.jdbc.SybDriver";
    private static final String jdbcDriverName = "sybase:Tds";

    private static Object jdbcDriver = null;

    private static final String SYBASE_DUMMY_QUERY = "SELECT 1";

    public Driver() {
    }

    public synchronized void init(String hostName,
                                  int port,
                                  String dbName,
                                  String user, String password) throws DatabaseCoreException {
        super.init(hostName, port, dbName, user, password);

        try {
            // The driver class is loaded once per class; later init calls reuse the static value.
            if (jdbcDriver == null) {
                jdbcDriver = Class.forName(jdbcDriverClassName);
            }
        } catch (ClassNotFoundException e) {
            // A missing driver class becomes ERROR_JDBC_DRIVER_NOT_FOUND with the original
            // exception as its cause.
            throw new DatabaseCoreException(
                DatabaseCoreErrorCodes.ERROR_JDBC_DRIVER_NOT_FOUND,
                DatabaseCoreBundle.getString(
                    "ERROR_12001_JdbcDriverNotFound_P2",
                    new String[]{"Sybase", jdbcDriverClassName}), e);
        }
    }

    public Connection getConnection() throws SQLException {

        // There is a single colon after "Tds" and no "//", e.g. jdbc:sybase:Tds:db:5000/app. The
        // credentials are not in the address.
        String connectionAddress = new StringBuffer()
            .append("jdbc:")
            .append(jdbcDriverName)
            .append(":")
            .append(hostName)
            .append(":")
            .append(port)
            .append("/")
            .append(dbName)
            .toString();
        // The address and user are logged, with the password masked.
        log.debug(new StringBuffer().append(connectionAddress).append(" user:").append(user).append(" password:").append("***").toString());

        Properties properties = new Properties();
        properties.put("user", user);
        // Properties is a Hashtable and rejects null values, so a null password is not put.
        if (password != null) {
            properties.put("password", password);
        }
        properties.put("charSet", "utf8");

        return DriverManager.getConnection(connectionAddress, properties);
    }


    public String getDummyQuery() {
        return SYBASE_DUMMY_QUERY;
    }
}
