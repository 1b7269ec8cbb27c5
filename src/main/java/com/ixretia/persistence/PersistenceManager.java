package com.ixretia.persistence;

import com.idoox.debug.Category;
import com.ixretia.database.ApiManager;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.Database;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilter;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Main class of persistence framework, does all the main work.
 * 
 * <p>
 * It uses Java reflection API to translate public fields of Java objects into
 * columns of database tables and performs INSERT and UPDATE operations on
 * them. Fields whose names end with <code>PK</code> form the primary key.
 * </p>
 * 
 * This class is <em>singleton</em>.
 */
public class PersistenceManager {
  /**
   * Logging category.
   */
  private static Category log =
      Category.getCategory("com.ixretia.persistence.PersistenceManager"); // NOI18N

  /**
   * The singleton instance
   */
  private static final PersistenceManager INSTANCE = new PersistenceManager();

  /**
   * @return The singleton instance.
   */
  public static PersistenceManager getInstance() {
    return INSTANCE;
  }

  /**
   * Default constructor, is not available, due singleton pattern
   */
  private PersistenceManager() {
  }

  /**
   * Creates required database tables from classes
   * 
   * @param classes
   *          array of class, whose tables are to be created.
   * @throws PersistenceException
   *           if the tables cannot be created.
   * @see #createTables(Class[], PersistentFieldCollection[])
   */
  public void createTables(Class[] classes) throws PersistenceException {
    // No indexes are created when this overload is used.
    this.createTables(classes, new PersistentFieldCollection[0]);
  }

  /**
   * Creates required database tables from classes
   * 
   * <p>
   * This method parses the classes, creates the tables together with the
   * given indexes and runs it on database.
   * </p>
   * 
   * @param classes
   *          array of class, whose tables are to be created.
   * @param indexes
   *          indexes to be created on the tables.
   * @throws PersistenceException
   *           if the tables cannot be created.
   */
  public void createTables(Class[] classes, PersistentFieldCollection[] indexes)
      throws PersistenceException {
    try {
      TableCreator creator = new TableCreator();
      creator.parseClasses(classes);
      creator.createTableWithIndexes(getDatabase(), indexes);
    } catch (SQLException e) {
      throw new PersistenceSqlException(e);
    } catch (DatabaseCoreException e) {
      throw new PersistenceDbCoreException(e);
    }
  }

  /**
   * Drops tables previously created by {@link #createTables}.
   * 
   * @param classes
   *          array of class, whose tables are to be dropped.
   * @throws PersistenceException
   *           if the tables cannot be dropped.
   */
  public void dropTables(Class[] classes) throws PersistenceException {
    try {
      TableCreator creator = new TableCreator();
      creator.parseClasses(classes);
      creator.dropTables(getDatabase());
    } catch (SQLException e) {
      throw new PersistenceSqlException(e);
    } catch (DatabaseCoreException e) {
      throw new PersistenceDbCoreException(e);
    }
  }

  /**
   * Returns iterator for actual result set and obtaining Java objects from
   * it's rows.
   * 
   * <p>
   * This method translates rows from <code>resultSet</code> into Java objects
   * of class <code>persistentClass</code>.
   * </p>
   * 
   * <p>
   * If the result set is updatable, <code>remove()</code> of the returned
   * iterator uses <code>ResultSet.deleteRow()</code>, otherwise it throws
   * <code>UnsupportedOperationException</code>.
   * </p>
   * 
   * @param resultSet
   *          result set from which are objects read.
   * @param persistentClass
   *          object class of objects to be translated from <code>resultSet</code>.
   * @return iterator over result set.
   * @exception <code>PersistenceException</code>
   *              if there was any problem.
   */
  public ResultSetIterator iterate(ResultSet resultSet, Class persistentClass)
      throws PersistenceException {
    return iterateInternal(resultSet, persistentClass, null);
  }

  /**
   * Same as {@link #iterate(java.sql.ResultSet, Class)} but uses the given
   * classloader.
   */
  public ResultSetIterator iterate(ResultSet resultSet, Class persistentClass,
      ClassLoader classLoader) throws PersistenceException {
    return iterateInternal(resultSet, persistentClass, classLoader);
  }

  private ResultSetIterator iterateInternal(ResultSet resultSet,
      Class persistentClass, ClassLoader classLoader)
      throws PersistenceException {
    // only an updatable result set gets an iterator supporting remove()
    int resSetConc = ResultSet.CONCUR_READ_ONLY;
    try {
      // If the concurrency cannot be read, the result set is treated as read-only and remove() is
      // unsupported.
      resSetConc = resultSet.getConcurrency();
    } catch (SQLException e) {
      log.warn("Error in ResultSet.getConcurrency()", e);
    }
    if (resSetConc == ResultSet.CONCUR_UPDATABLE) {
      return new ResultSetIteratorImpl(resultSet, persistentClass, classLoader);
    } else {
      return new UnmodifiableResultSetIterator(resultSet, persistentClass, classLoader);
    }
  }

  /**
   * Implementation of <code>ResultSetIterator</code> based on
   * <code>SqlToJavaMapper.unpack()</code>.
   * <p>
   * Tries to use <code>ResultSet.deleteRow()</code> on
   * <code>remove()</code>.
   */
  private static class ResultSetIteratorImpl
      implements
        ResultSetIterator {
    /**
     * Remembers if <code>ResultSet.next()</code> was called, but value
     * from <code>next</code> was not yet used.
     */
    private boolean nextCalled;
    /**
     * Thanks to <code>nextCalled</code> there can be cached, if ResultSet
     * has more values.
     */
    private boolean hasNext;
    /**
     * Keeps <code>true</code> value, if deleting of row is allowed (i.e.
     * <code>next()</code> was called and row wasn't yet erased).
     */
    private boolean canRemove;
    /**
     * Result set to be iterated.
     */
    private ResultSet rs;

    /**
     * Information for unpacking of the result set
     */
    private SqlToJavaMapper.UnpackData unpackData;

    /**
     * Prepares a new instance of iterator over specified result set.
     * 
     * @param rs
     *          resultset over which is to be iterated.
     * @param clazz
     *          java class, to which values from <code>rs</code> are
     *          translated.
     * @exception NullPointerException
     *              if <code>rs</code> is <code>null</code> or
     *              <code>clazz</code> is <code>null</code>.
     */
    ResultSetIteratorImpl(ResultSet rs, final Class clazz, final ClassLoader loader)
        throws PersistenceException {
      if (rs == null) {
        throw new NullPointerException("'rs' must not be null");
      }
      if (clazz == null) {
        throw new NullPointerException("'clazz' must not be null");
      }

      this.rs = rs;
      this.canRemove = false;
      this.nextCalled = false;
      this.hasNext = false;

      // Unpack data is prepared once per iterator and reused for every row.
      unpackData = SqlToJavaMapper.prepareUnpack(rs, clazz, loader);
    }

    /**
     * Calls <code>ResultSet.next()</code> if it hasn't happened yet.
     */
    private void callNext() throws PersistenceSqlException {
      try {
        // Repeated hasNext() calls must not advance the cursor, so rs.next() runs only once per
        // element.
        if (nextCalled) {
          return;
        }
        hasNext = rs.next();
        nextCalled = true;
      } catch (SQLException e) {
        throw new PersistenceSqlException(e);
      }
    }

    public boolean hasNext() throws PersistenceSqlException {
      callNext();
      return hasNext;
    }

    public Object next() throws PersistenceException {
      callNext();
      if (!hasNext) {
        throw new NoSuchElementException();
      }
      // Only a row that next() has returned may be removed.
      canRemove = true;
      // Cleared so that the following hasNext() or next() moves to the next row.
      nextCalled = false;
      return SqlToJavaMapper.unpack(rs, unpackData);
    }

    public void remove() throws PersistenceSqlException {
      if (!canRemove) {
        throw new IllegalStateException("next not called or removing for 2nd time");
      }
      try {
        rs.deleteRow();
        // Cleared only after a successful delete, so a failed delete can be tried again.
        canRemove = false;
      } catch (SQLException sqle) {
        throw new PersistenceSqlException(sqle);
      }
    }
  }

  /**
   * Wrapper for ResultSetIteratorImpl that disables remove().
   */
  private static class UnmodifiableResultSetIterator extends ResultSetIteratorImpl {
    /**
     * Same as the ancestor constructor.
     */
    UnmodifiableResultSetIterator(ResultSet rs, Class clazz, ClassLoader loader)
        throws PersistenceException {
      super(rs, clazz, loader);
    }

    /**
     * Overrides ancestor method and doesn't allow to delete row from
     * ResultSet.
     */
    public void remove() {
      // Throws whatever the iterator state is, even before next().
      throw new UnsupportedOperationException("Working over unmodifiable result set");
    }
  }

  /**
   * Inserts Java <code>obj</code> into database.
   * 
   * <p>
   * This method doesn't check uniqueness. Inserts data object into database
   * table associated with Java object class.
   * </p>
   * 
   * @param obj
   *          object to be inserted.
   * @exception <code>PersistenceException</code>
   *              if there was any problem.
   */
  public void insert(Object obj) throws PersistenceException {
    insertOrUpdateOrStore(obj, false, true);
  }

  /**
   * Same as {@link #insert}, but retries the operation according to the given
   * retry policy.
   */
  public void insert(Object obj, RetryPolicy retryPolicy) throws PersistenceException {
    insertOrUpdateOrStore(obj, false, true, null, retryPolicy);
  }

  /**
   * Implements <code>store</code>, <code>update</code> and
   * <code>insert</code>.
   * 
   * @param obj
   *          object to be persisted
   * @param store
   *          <code>true</code> if object <code>obj</code> is to be stored.
   * @param insert
   *          <code>true</code> if object <code>obj</code> is to be inserted.
   * @throws PersistenceException
   *           any problem
   */
  private int insertOrUpdateOrStore(Object obj, boolean store, boolean insert)
      throws PersistenceException {
    return insertOrUpdateOrStore(obj, store, insert, null);
  }

  /**
   * Implements <code>store</code>, <code>update</code> and
   * <code>insert</code>.
   * 
   * @param obj
   *          object to be persisted
   * @param store
   *          <code>true</code> if object <code>obj</code> is to be stored.
   * @param insert
   *          <code>true</code> if object <code>obj</code> is to be inserted.
   * @param filter
   *          persistent field filter
   * @throws PersistenceException
   *           any problem
   */
  private int insertOrUpdateOrStore(Object obj, boolean store, boolean insert,
      PersistentFieldFilter filter) throws PersistenceException {
    // Each call runs in its own read-write transaction. The ok flag makes the finally block roll
    // back on any failure, runtime exceptions included, but not after a successful commit.
    try {
      TransactionManager tm = getDatabase().getTransactionManager();
      tm.beginReadWrite();
      boolean ok = false;

      try {
        ConnectionMonitor conn = tm.getConnection();
        // Stays -1 for insert and store; only update reports a row count.
        int rowCount = -1;

        if (store) {
          this.store(obj, conn);
        } else {
          if (insert) {
            this.insert(obj, conn);
          } else {
            rowCount = this.update(obj, conn, filter);
          }
        }

        tm.commit();

        ok = true;

        return rowCount;
      } finally {
        if (!ok) {
          try {
            // A failed rollback is only logged, so the exception that caused it is the one that
            // propagates.
            tm.rollback();
          } catch (DatabaseCoreException ignored) {
            log.error("Cannot rollback failed transaction", ignored);
          }
        }
      }
    } catch (DatabaseCoreException e) {
      throw new PersistenceDbCoreException(e);
    } catch (SQLException e) {
      throw new PersistenceSqlException(e);
    }
  }

  /**
   * Implements <code>store</code>, <code>update</code> and
   * <code>insert</code>.
   * 
   * @param obj
   *          object to be persisted
   * @param store
   *          <code>true</code> if object <code>obj</code> is to be stored.
   * @param insert
   *          <code>true</code> if object <code>obj</code> is to be inserted.
   * @param filter
   *          persistent field filter
   * @param retryPolicy
   *          what happens on a failure
   * @throws PersistenceException
   *           any problem
   */
  private int insertOrUpdateOrStore(Object obj, boolean store, boolean insert,
      PersistentFieldFilter filter, RetryPolicy retryPolicy) throws PersistenceException {
    // The policy is checked before the first attempt, so a null policy never touches the database.
    if (retryPolicy == null) {
      throw new NullPointerException("policy must not be null");
    }
    int attempt = 0;
    while (true) {
      try {
        // attempt counts from 1, matching the failureNumber contract of RetryPolicy.
        ++attempt;
        // Each retry opens a fresh transaction, since a failed attempt has already been rolled
        // back. Only PersistenceException is retried; runtime exceptions pass straight through.
        return insertOrUpdateOrStore(obj, store, insert, filter);
      } catch (PersistenceException pe) {
        long timeOut = retryPolicy.getRetryTimeout(attempt, pe);
        // A negative timeout ends retrying and rethrows the latest failure.
        if (timeOut < 0) {
          throw pe;
        }
        log.warn("Retrying SQL DML operation, last failure: ", pe);
        // A zero timeout retries at once without sleeping.
        if (timeOut != 0) {
          try {
            Thread.sleep(timeOut);
          } catch (InterruptedException e) {
            log.warn(e);
            // The interrupt flag is restored, and the last database failure is thrown, not the
            // interruption.
            Thread.currentThread().interrupt();
            throw pe;
          }
        }
      }
    }
  }

  /**
   * Inserts <code>obj</code> into database using specified connection.
   * 
   * @param obj
   *          object to be inserted.
   * @param conn
   *          connection on which to run the insert.
   * @throws PersistenceException
   *           when there was any problem.
   */
  public void insert(Object obj, ConnectionMonitor conn) throws PersistenceException {
    try {
      PreparedStatement insertStmt = null;
      try {
        // Uses the cached unfiltered commands, so every persistent public field is inserted.
        SqlCommandsData sqlCmdsData = createSqlCommands(obj.getClass());

        insertStmt = conn.prepareStatement(sqlCmdsData.insertScript);
        setParamsInInsert(sqlCmdsData, insertStmt, obj);

        insertStmt.executeUpdate();
      } finally {
        if (insertStmt != null) {
          conn.close(insertStmt);
        }
      }
    } catch (SQLException e) {
      throw new PersistenceSqlException(e);
    } catch (DatabaseCoreException e) {
      throw new PersistenceDbCoreException(e);
    }
  }

  /**
   * Updates Java object in database, overwriting it's previous version..
   * 
   * <p>
   * Object should (primary it's primary key) be in database (otherwise will
   * this object not be updated).
   * </p>
   * 
   * @param obj
   *          updated object.
   * @throws PersistenceException
   *           if there was any problem of the object cannot be updated.
   * @return
   *      number of updates rows
   * @exception <code>PersistenceException</code>
   *              if there was any problem.
   */
  public int update(Object obj) throws PersistenceException {
    return insertOrUpdateOrStore(obj, false, false);
  }

  /**
   * Same as {@link #update(Object)}. Is updates only selected fields.
   * 
   * @return
   *      number of updates rows
   * @exception <code>PersistenceException</code>
   *              if there was any problem.
   */
  public int update(Object obj, PersistentFieldFilter filter) throws PersistenceException {
    return insertOrUpdateOrStore(obj, false, false, filter);
  }

  /**
   * Same as {@link #update(Object)}. Is updates only selected fields.
   * 
   * @return
   *      number of updates rows
   * @exception <code>PersistenceException</code>
   *              if there was any problem.
   */
  public int update(Object obj, PersistentFieldFilter filter, RetryPolicy retryPolicy)
  throws PersistenceException {
    return insertOrUpdateOrStore(obj, false, false, filter, retryPolicy);
  }

  /**
   * Updates Java object in database, overwriting it's previous version.
   * 
   * <p>
   * Object should (primary it's primary key) be in database (otherwise will
   * this object not be updated).
   * </p>
   * 
   * @param obj
   *          updated object.
   * @param conn
   *          connection on which to run the update.
   * @throws PersistenceException
   *           if there was any problem of the object cannot be updated.
   * @return
   *      number of updated rows
   * @exception <code>PersistenceException</code>
   *              if there was any problem.
   */
  public int update(Object obj, ConnectionMonitor conn) throws PersistenceException {
    return update(obj, conn, null);
  }

  /**
   * Same as {@link #update(Object, ConnectionMonitor)}. Is updates only selected fields.
   * 
   * @param filter
   *          persistent field filter
   * @return
   *      number of updated rows
   * @exception <code>PersistenceException</code>
   *              if there was any problem.
   */
  public int update(Object obj, ConnectionMonitor conn, PersistentFieldFilter filter)
  throws PersistenceException {
    try {
      PreparedStatement updateStmt = null;

      try {
        // With a non-null filter the commands are rebuilt on every call.
        SqlCommandsData sqlCmdsData = createSqlCommands(obj.getClass(), filter);

        updateStmt = conn.prepareStatement(sqlCmdsData.updateScript);
        setParamsInUpdate(sqlCmdsData, updateStmt, obj);

        return updateStmt.executeUpdate();
      } finally {
        if (updateStmt != null) {
          conn.close(updateStmt);
        }
      }
    } catch (SQLException e) {
      throw new PersistenceSqlException(e);
    } catch (DatabaseCoreException e) {
      throw new PersistenceDbCoreException(e);
    }
  }

  /**
   * Puts the <code>obj</code> into database. Argument <code>obj</code> is
   * inserted into database if isn't there, otherwise is updated.
   * 
   * @param obj
   *          stored object.
   * @throws PersistenceException
   *           if storing the object fails.
   * @exception <code>PersistenceException</code>
   *              if there was any problem.
   */
  public void store(Object obj) throws PersistenceException {
    insertOrUpdateOrStore(obj, true, false);
  }

  /**
   * Same as {@link #store}, but retries the operation according to the given
   * retry policy.
   */
  public void store(Object obj, RetryPolicy retryPolicy) throws PersistenceException {
    insertOrUpdateOrStore(obj, true, false, null, retryPolicy);
  }

  /**
   * Puts the <code>obj</code> into database on specified connection. Argument
   * <code>obj</code> is inserted into database if isn't there (according to
   * its primary key), otherwise is updated.
   * 
   * @param obj
   *          stored object.
   * @throws PersistenceException
   *           if storing the object fails.
   */
  public void store(Object obj, ConnectionMonitor conn) throws PersistenceException {
    try {
      PreparedStatement checkIsNewStmt = null;
      PreparedStatement storeStmt = null;

      try {
        Class objectClass = obj.getClass();
        SqlCommandsData sqlCmdsData = createSqlCommands(objectClass);

        ResultSet checkIsNewRs = null;

        // A class without key fields is never checked and is always inserted.
        if (!sqlCmdsData.primaryKey.isEmpty()) {
          // The check select locks the found row where the database supports it, so the row is
          // held between this check and the following UPDATE in the same transaction.
          String sqlSelect = createCheckSelect(objectClass, sqlCmdsData.primaryKey);

          checkIsNewStmt = conn.prepareStatement(sqlSelect);

          int limit = sqlCmdsData.primaryKey.size();

          for (int i = 0; i < limit; i++) {
            Field cPkF = (Field) sqlCmdsData.primaryKey.get(i);

            // Parameters follow primaryKey order, which is the order createCheckSelect uses for
            // its WHERE terms.
            setStatementParam(checkIsNewStmt, i + 1, cPkF, obj);
          }

          checkIsNewRs = checkIsNewStmt.executeQuery();
        }

        // Any returned row means the key already exists, so update; otherwise insert.
        if (checkIsNewRs != null && checkIsNewRs.next()) {
          storeStmt = conn.prepareStatement(sqlCmdsData.updateScript);
          setParamsInUpdate(sqlCmdsData, storeStmt, obj);

          storeStmt.executeUpdate();
        } else {
          storeStmt = conn.prepareStatement(sqlCmdsData.insertScript);
          setParamsInInsert(sqlCmdsData, storeStmt, obj);

          storeStmt.executeUpdate();
        }
      } finally {
        // Both statements are closed even when the check or the write fails; closing the check
        // statement also closes its result set.
        if (checkIsNewStmt != null) {
          conn.close(checkIsNewStmt);
        }
        if (storeStmt != null) {
          conn.close(storeStmt);
        }
      }
    } catch (SQLException e) {
      throw new PersistenceSqlException(e);
    } catch (DatabaseCoreException e) {
      throw new PersistenceDbCoreException(e);
    }
  }

  /**
   * Creates statement that selects from table associated with given class
   * according to specified primary key.
   * 
   * @param clazz
   *          object class, for which is statement created.
   * @param pk
   *          primary key to be used in search.
   * @return SQL statement as string expression.
   * @throws PersistenceException
   *           if there was any problem.
   */
  private static String createCheckSelect(Class clazz, List pk) throws PersistenceException {
    DatabaseSchemaHelper dbSchemaHelper = DatabaseSchemaHelper.getInstance();
    StringBuffer sb = new StringBuffer();

    // Only existence matters, so a constant is selected instead of columns.
    sb.append("SELECT 1 FROM "); // NOI18N
    sb.append(ClassParser.getTableNameFor(clazz));

    // lock the selected row where the database uses a table hint for that
    if (dbSchemaHelper.supportMsSqlHintForUpdate()) {
      sb.append(" WITH (UPDLOCK)"); // NOI18N
    }

    sb.append(" WHERE "); // NOI18N

    int limit = pk.size();

    for (int i = 0; i < limit; i++) {
      if (i != 0) {
        sb.append(" AND "); // NOI18N
      }
      sb.append(((Field) pk.get(i)).getName());
      sb.append("=?"); // NOI18N
    }

    // This is appended after the WHERE clause, so it can combine with the UPDLOCK hint above when
    // both are reported as supported.
    if (dbSchemaHelper.supportsSelectForUpdate()) {
      sb.append(" FOR UPDATE");
    }

    return sb.toString();
  }

  /**
   * Set params in UPDATE statement according to data in sqlCmdsData and
   * object
   * 
   * @param insData
   *          instert command's data
   * @param storeStmt
   *          prepared statement
   * @param o
   *          the object
   * @throws PersistenceException
   */
  private static void setParamsInUpdate(SqlCommandsData insData, PreparedStatement storeStmt,
      Object o) throws PersistenceException {
    int updPos = 1;
    int limit = insData.columns;
    // The UPDATE script lists non-key columns in SET first and key columns in WHERE last, so key
    // parameters start after all SET parameters. For example, fields a, idPK, b give columns 3 and
    // one key field: a goes to 1, b to 2, idPK to 3. This relies on the same "PK" suffix test and
    // field order used in createSqlCommands.
    int pkPos = limit - insData.primaryKey.size() + 1;
    for (int i = 0; i < limit; i++) {
      Field curField = (Field) insData.params.get(i);
      if (curField.getName().endsWith("PK")) {
        setStatementParam(storeStmt, pkPos++, curField, o);
      } else {
        setStatementParam(storeStmt, updPos++, curField, o);
      }
    }
  }

  /**
   * Set params in INSERT statement according to data in sqlCmdsData and
   * object
   * 
   * @param sqlCmdsData
   *          instert command's data
   * @param storeStmt
   *          prepared statement
   * @param o
   *          the object
   * @throws PersistenceException
   */
  private static void setParamsInInsert(SqlCommandsData sqlCmdsData,
      PreparedStatement storeStmt, Object o) throws PersistenceException {
    int limit = sqlCmdsData.columns;

    for (int i = 1; i <= limit; i++) {
      Field curField = (Field) sqlCmdsData.params.get(i - 1);

      setStatementParam(storeStmt, i, curField, o);
    }
  }

  /**
   * Copies a field data from java object to the statement placeholder.
   * 
   * @param pstmt
   *          statement
   * @param colIndex
   *          parameter number (from 1)
   * @param fromField
   *          field from object <code>o</code>
   * @param o
   *          object containing data in <code>fromField</code>
   * @throws PersistenceException
   */
  private static void setStatementParam(PreparedStatement pstmt, int colIndex,
      Field fromField, Object o) throws PersistenceException {
    try {
      Class fieldType = fromField.getType();

      FieldSetterManager.FieldSetter fs = DatabaseSchemaHelper.getInstance().findSetter(
          fieldType, null);

      // Field types without their own setter fall back to the default setter.
      if (fs == null) {
        fs = DatabaseSchemaHelper.getInstance().getDefaultSetter();
      }

      fs.setStatement(pstmt, colIndex, fromField, o);
    } catch (SQLException e) {
      // The failing field is named in the message so the bad column can be identified.
      throw new PersistenceSqlException("Problem with " + fromField + ": " + e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new PersistenceException("Problem with " + fromField + ": " + e.getMessage(), e);
    } catch (IllegalAccessException e) {
      throw new PersistenceException("Problem with " + fromField + ": " + e.getMessage(), e);
    }
  }

  /**
   * Commands for insert/update operations.
   */
  private static class SqlCommandsData {
    /**
     * Instert command prepared statement.
     */
    String insertScript;
    /**
     * Update command prepared statement.
     */
    String updateScript;
    /**
     * Number of persistent columns (parameters of insert command).
     */
    int columns;
    /**
     * A lost of persitence field values as Field objects (may be used to
     * find field setters)
     */
    List params;
    /**
     * A primary key for the object.
     */
    List primaryKey = new ArrayList();

    /**
     * Debug helper.
     * 
     * @return pretty-printed this class
     */
    public String toString() {
      return new StringBuffer().append("SqlCommandsData: insertScript=").append(insertScript)
          // NOI18N
          .append(", updateScrip=").append(updateScript).append(", columns=").append(columns)
          .append(", params=").append(params).append(", PK=").append(primaryKey).toString();
    }
  }

  /**
   * Cache of sql commands for java classes. A key is java type (class) and a
   * value is sql commands.
   */
  private static Map sqlCommandsCache = Collections.synchronizedMap(new HashMap());

  /**
   * Creates commands for insert and update operations.
   * 
   * @param clazz
   *          class for which are commands created.
   * @return prepared statements inserting or updating java object
   * @throws PersistenceException if there was any problem.
   */
  private static SqlCommandsData createSqlCommands(Class clazz) throws PersistenceException {
    return createSqlCommands(clazz, null);
  }

  /**
   * Creates commands for insert and update operations.
   * 
   * @param clazz
   *          class for which are commands created.
   * @param filter
   *          specifies which fields will be persisted
   * @return prepared statements inserting or updating java object
   * @throws PersistenceException
   *           if there was any problem.
   */
  private static SqlCommandsData createSqlCommands(Class clazz, PersistentFieldFilter filter)
      throws PersistenceException {
    SqlCommandsData res = null;

    // Only unfiltered commands are cached, because a filtered result depends on the filter as well
    // as the class. Two threads may both miss and build the same entry; the later put just
    // replaces an equal value.
    if (filter == null) {
      // If no filter is used, look in cache
      res = (SqlCommandsData) sqlCommandsCache.get(clazz);

      if (res != null) {
        return res;
      }
    }

    // The INSERT column list, the SET list, the key list and params all come from this one loop.
    // Their orders therefore match each other, whatever order getFields returns.
    Field[] fields = clazz.getFields();

    res = new SqlCommandsData();
    res.params = new ArrayList(fields.length);

    StringBuffer insColNames = new StringBuffer();
    StringBuffer updColNames = new StringBuffer();

    for (int i = 0; i < fields.length; i++) {
      Field curField = fields[i];

      if (ClassParser.canBePersistentField(curField)) {
        // Key fields are kept even when the filter rejects them, so a filtered UPDATE still has
        // its full WHERE clause.
        if (filter != null && !filter.checkField(curField)
            && !curField.getName().endsWith("PK"))
          continue;
        String fieldName = curField.getName();

        if (insColNames.length() != 0) {
          insColNames.append(", "); // NOI18N
        }

        insColNames.append(fieldName);

        if (fieldName.endsWith("PK")) { // NOI18N
          res.primaryKey.add(curField);
        } else {
          if (updColNames.length() != 0) {
            updColNames.append(", "); // NOI18N
          }
          updColNames.append(fieldName);
          updColNames.append("=?");
        }

        // columns counts every persisted field, key fields included, and equals params.size().
        res.columns++;
        res.params.add(curField);
      }
    }

    String tableName = ClassParser.getTableNameFor(clazz);

    res.insertScript =
        "INSERT INTO " + tableName + "(" + insColNames + ") VALUES " // NOI18N
            + getPreparedInsertValues(res.columns);

    if (res.primaryKey != null) {
      StringBuffer sb = new StringBuffer();
      int limit = res.primaryKey.size();

      for (int i = 0; i < limit; i++) {
        Field cPkCol = (Field) res.primaryKey.get(i);

        if (i != 0) {
          sb.append(" AND "); // NOI18N
        }
        sb.append(cPkCol.getName());
        sb.append("=?");
      }

      // On databases supporting the MS SQL hint, updates of the DbSequenceData table take an
      // exclusive table lock; every other table gets no hint.
      res.updateScript =
          "UPDATE " + tableName // NOI18N
              + (DatabaseSchemaHelper.getInstance().supportMsSqlHintForUpdate()
                  && tableName.equals("DbSequenceData")
                    ? " WITH (TABLOCKX)"
                    : "")
              + " SET " + updColNames // NOI18N
              + " WHERE " + sb.toString(); // NOI18N
    }

    if (filter == null)
      // If no filter is used, store SqlCommandsData into the cache
      sqlCommandsCache.put(clazz, res);

    return res;
  }

  /**
   * Returns a string with question marks tuple duplicticated.
   * 
   * @param count
   *          number of question marks.
   */
  private static String getPreparedInsertValues(int count) {
    // For count 3 this yields "(?, ?, ?)". For count 0 it yields "()".
    StringBuffer sb = new StringBuffer(count * 3);

    sb.append('(');

    for (; count > 0; count--) {
      sb.append('?');

      // No separator after the last placeholder.
      if (count > 1) {
        sb.append(", "); // NOI18N
      }
    }

    sb.append(')');

    return sb.toString();
  }

  /**
   * Obtains default database form <code>ApiManager</code>.
   * 
   * @return default database.
   * @throws PersistenceDbCoreException
   *           if the database cannot be obtained.
   */
  public Database getDatabase() throws PersistenceDbCoreException {
    try {
      return ApiManager.getApiManager().getDatabase();
    } catch (DatabaseCoreException e) {
      throw new PersistenceDbCoreException("Cannot get ApiManager", e);
    }
  }
}
