package com.ixretia.database.hsql;

import com.idoox.debug.Category;
import com.ixretia.database.ConfigurableDriver;
import com.ixretia.database.DatabaseCoreBundle;
import com.ixretia.database.DatabaseCoreErrorCodes;
import com.ixretia.database.DatabaseCoreException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.ixretia.wasp.Wasp;

public class Driver
    extends ConfigurableDriver {

  private static final String jdbcDriverClassName = "org.hsqldb.jdbcDriver";
  private static final String jdbcDriverName = "jdbc:hsqldb";

  private static Object jdbcDriver = null;

  private static Category log = Category.getCategory("com.ixretia.database.hsql.Driver");

  private static final String HSQL_DATABASE_FILE_PROPERTY = "hsql.database.file";

  public static final String REMOTE_HSQL_URL_START = "hsql://";

  private boolean firstConnection;

  public synchronized void init(String hostName, int port, String initDbName, String user, String password) throws DatabaseCoreException {
    super.init(hostName, port, initDbName, user, password);
    firstConnection = true;
    try {
      if (jdbcDriver == null) {
        jdbcDriver = Class.forName(jdbcDriverClassName);
      }
    } catch (ClassNotFoundException e) {
      throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_JDBC_DRIVER_NOT_FOUND, DatabaseCoreBundle.getString("ERROR_12001_JdbcDriverNotFound_P2", new String[] {"Hsql", jdbcDriverClassName}), e);
    }
    // The hsql.database.file system property replaces the configured name outright, but it is
    // still made absolute below if it is a relative local path.
    String propertyDbFile = System.getProperty(HSQL_DATABASE_FILE_PROPERTY);
    if (propertyDbFile != null) {
      dbName = propertyDbFile;
    } else if (dbName.startsWith(REMOTE_HSQL_URL_START)) {
      // don't modify dbname
    } else {
      // if wasp.instance.name is present, it must be added to the dbName
      Map initArgs = Wasp.getInitialArguments();
      if (initArgs != null) {
        String instanceName =(String)initArgs.get("wasp.instance.name");
        if (instanceName != null) {
          // Keeps the files of separate instances apart: database uddi under instance node1
          // becomes uddi-node1.
          dbName = dbName + '-' + instanceName;
        }
      }
    }
    if (!dbName.startsWith(REMOTE_HSQL_URL_START)) {
      File dbFile = new File(dbName);
      // A relative local path is resolved against the Wasp location, with the wasp.location system
      // property as a fallback. If neither is set, the path stays relative.
      if (!dbFile.isAbsolute()) {
        String waspLocation = Wasp.getWaspLocation();
        if (waspLocation == null) {
          waspLocation = System.getProperty("wasp.location");
        }
        if (waspLocation != null) {
          // A file: prefix is stripped, so file:/opt/wasp with uddi-node1 gives
          // /opt/wasp/uddi-node1 where the separator is a slash.
          if (waspLocation.startsWith("file:")) {
            waspLocation = waspLocation.substring("file:".length());
          }
          dbName = waspLocation + File.separatorChar + dbName;
        }
      }
      log.debug("Using HSQL database: " + dbName);
    }
  }

  /**
   * <p>On the first connection attempt, retries once after 10 seconds if the database is locked.</p>
   */
  public synchronized Connection getConnection() throws SQLException {
    String connectionAddress = "jdbc:hsqldb:" + dbName;
    Properties properties = new Properties();
    properties.put("user", user);
    if (password != null)
      properties.put("password", password);
    properties.put("charSet", "UTF8");

    // Any SQLException on the first attempt after init, not only a lock, triggers one retry after
    // 10 seconds, and a second failure goes to the caller. The instance lock is held while
    // sleeping, so other callers wait as well.
    try {
      return DriverManager.getConnection(connectionAddress, properties);
    } catch (SQLException sqle) {
      if (firstConnection) {
        log.info("Waiting 10 seconds for HSQL database unlock because of: " + sqle.getMessage());
        log.debug("SQL Exception is: ", sqle);
        try {
          Thread.sleep(10000);
        } catch (InterruptedException e) {
          // An interrupted sleep is only logged, and the retry then runs at once.
          log.warn(e);
        }
        return DriverManager.getConnection(connectionAddress, properties);
      } else {
        throw sqle;
      }
    } finally {
      // This runs on success and on failure alike, so no later call retries.
      firstConnection = false;
    }
  }

  private static final String HSQL_DUMMY_QUERY = "CALL 1";

  public String getDummyQuery() {
    return HSQL_DUMMY_QUERY;
  }


}
