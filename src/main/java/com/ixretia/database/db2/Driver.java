/*
 * Connects to a DB2 database over JDBC. init hands the settings to ConfigurableDriver and loads
 * the JDBC class, and getConnection then builds a URL from the inherited host, port and database
 * fields and opens a new connection on each call.
 */
package com.ixretia.database.db2;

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
 * The IBM DB2 database driver.
 *
 */
public class Driver
    extends ConfigurableDriver {

  private static Category log = Category.getCategory("com.ixretia.database.db2.Driver");
  private static final String jdbcDriverClassName = "COM.ibm.db2.jdbc.net.DB2Driver";
  private static final String jdbcDriverName = "db2";

  /**
   * Shared by all instances, so init calls Class.forName only while this is still null.
   */
  private static Object jdbcDriver = null;

  public synchronized void init(String hostName, int port, String dbName, String user, String password) throws DatabaseCoreException {
    super.init(hostName, port, dbName, user, password);
    try {
      if (jdbcDriver == null)
        jdbcDriver = Class.forName(jdbcDriverClassName);
    } catch (ClassNotFoundException e) {
      throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_JDBC_DRIVER_NOT_FOUND, DatabaseCoreBundle.getString("ERROR_12001_JdbcDriverNotFound_P2", new String[] {"DB2", jdbcDriverClassName}), e);
    }
  }

  public Connection getConnection() throws SQLException {
    String connectionAddress = "jdbc:db2://" + hostName + ":" + port + "/" + dbName;
    log.debug(connectionAddress + " user:" + user);
    Properties properties = new Properties();
    properties.put("user", user);
    // A null password is left out because Properties cannot store null values.
    if (password != null)
      properties.put("password", password);
    properties.put("charSet", "UTF8");
    return DriverManager.getConnection(connectionAddress, properties);
  }

  /**
   * The condition 0=1 is false, so this complete statement runs but returns no rows.
   */
  private static final String DB2_DUMMY_QUERY = "SELECT 1 FROM (values 1) AS dummy WHERE 0=1";

  public String getDummyQuery() {
    return DB2_DUMMY_QUERY;
  }


}
