package com.ixretia.persistence.query;

import com.idoox.debug.Category;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;
import com.ixretia.persistence.ClassParser;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.PersistenceSqlException;
import com.ixretia.persistence.ResultSetIterator;
import com.ixretia.persistence.RetryPolicy;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
* Class Query represents the persistent object query, which is defined
* by an expression tree or by the result class only.
*
* <p>The user is completely responsible for closing the opened
* resources associated with this query. When the user calls execute() the
* Query opens a read-only transaction and a prepared statement, and it keeps
* them until close() is called.
*
* <p>When the user wants to free the used resources, he must explicitly close this
* object.
* 
* 
*/
public final class Query {

	private static Category log = Category.getCategory("com.ixretia.persistence.query.Query");

	private Class resultType;
	private Expression condition;
	private OrderBy order;
	private Set usedClasses;
	/**
	 * 0 means no limit and a positive value goes to setMaxRows; a negative value acts like 0.
	 */
	private int limit;
	/**
	 * Null means every persistent field of resultType is selected.
	 */
	private PersistentFieldFilter filter;
	
	// ---------------------------------------------------

	/**
* Constructor.
*/
	public Query(Expression condition) {
		// The cast picks this overload; a bare null would be ambiguous with Query(Expression,
		// Class).
		this (condition, (PersistentFieldFilter)null);
	}
	
	
	public Query(Expression condition, PersistentFieldFilter fieldFilter) {
		// The result type is taken from the condition, so the condition must use exactly one
		// class. A condition over several classes needs a constructor that takes resultType.
		this.usedClasses = condition.usedClasses ();
		if (usedClasses.size () != 1) {
			throw new IllegalArgumentException ("Condition not using 1 class: " + usedClasses);
		}
		resultType = (Class) usedClasses.iterator().next();	// contains exactly one item
		this.condition = condition;
		this.order = null;
		this.limit = 0;
		this.filter = fieldFilter;
	}

	/**
* Constructor for the query which select all the objects
* of the given class. There is no specified ordering, objects are returned
* as the persistence manager returns them back.
*/
	public Query(Class resultType) {
		this (resultType, null, null, 0);
	}

	/**
* Constructor for the query which select all the objects
* of the given class. The returned objects will be ordered according
* the given OrderBy object.
*/
	public Query(Class resultType, OrderBy order) {
		this (resultType, order, null, 0);
	}

	/**
* Constructor for the query which select all the objects
* of the given class. The returned objects will be ordered according
* the given OrderBy object. No more than the limit parameter objects
* are returned.
*
* @param limit upper limit on the number of returned objects. If limit == 0,
* the number of objects is not limited. If limit > 0, maximum limit objects
* are returned. If resultset contains more records, they are not returned.
*/
	public Query(Class resultType, OrderBy order, int limit) {
		this (resultType, order, null, limit);
	}

	/**
* Constructor for the query which select all the objects
* of the given class. The filter specified can filter which fields should be read out. 
* 
* @param fieldFilter
*/
	public Query(Class resultType, PersistentFieldFilter fieldFilter) {
		this (resultType, null, fieldFilter, 0);
	}

	/**
* Constructor for the query which select all the objects
* of the given class. The filter specified can filter which fields should be read out. 
* The returned objects will be ordered according the OrderBy object.
* 
* @param order
* @param fieldFilter
*/
	public Query(Class resultType, OrderBy order, PersistentFieldFilter fieldFilter) {
		this (resultType, order, fieldFilter, 0);
	}

	/**
* Constructor for the query which select all the objects
* of the given class. The filter specified can filter which fields should be read out. 
* The returned objects will be ordered according the OrderBy object. No more than
* 'limit' objects are returned by from query.
* 
* @param fieldFilter
* @param limit upper limit on the number of returned objects. If limit == 0,
* the number of objects is not limited. If limit > 0, maximum limit objects
* are returned. If resultset contains more records, they are not returned.
*/
	public Query(Class resultType, OrderBy order, PersistentFieldFilter fieldFilter, int limit) {
		if (resultType == null) {
			throw new NullPointerException ("Param 'resultType' is null");
		}
		this.resultType = resultType;
		this.condition = null;
		this.order = order;
		// Only resultType is used, so FROM lists just its table.
		this.usedClasses = Collections.singleton(resultType);
		this.limit = limit;
		this.filter = fieldFilter; 
	}


	/**
* Constructor.
*/
	public Query(Expression condition, Class resultType) {
		this (condition, resultType, null, 0);
	}

	/**
* Constructor.
*/
	public Query(Expression condition, Class resultType, OrderBy order) {
		this (condition, resultType, order, 0);
	}

	/**
* Constructor.
*/
	public Query(Expression condition, Class resultType, OrderBy order, int limit) {
		this (condition, resultType, order, null, limit);
	}
	
	/**
* Constructor.
*/
	public Query(Expression condition, Class resultType, OrderBy order, PersistentFieldFilter fieldFilter) {
		this (condition, resultType, order, fieldFilter, 0);
	}

	/**
* Constructor.
*/
	public Query(Expression condition, Class resultType, OrderBy order, PersistentFieldFilter fieldFilter, int limit) {
		if (condition == null) {
			throw new NullPointerException ("Param 'condition' is null");
		}
		if (resultType == null) {
			throw new NullPointerException ("Param 'resultType' is null");
		}
		// FROM is built from the condition's classes only; resultType is listed there only if the
		// condition uses it, although the columns come from resultType.
		this.usedClasses = condition.usedClasses ();
		this.condition = condition;
		this.resultType = resultType;
		this.order = order;
		this.limit = limit;
		this.filter = fieldFilter;
	}

	// ---------------------------------------------------

	private Expression.PreparedSql toSql () {
		StringBuffer sb = new StringBuffer ();
		sb.append ("SELECT ");

		boolean first = true;
		// Columns are the bare field names, with no table qualifier.
		for (Iterator i = ClassParser.getPersistentFields (resultType).iterator (); i.hasNext ();) {
			Field cfield = (Field) i.next();
			// The filter is asked with the reflective Field, so its checkField(Field) overload
			// decides.
			if (filter != null && !filter.checkField(cfield)) {
				continue;
			} else {
				if (first)
					first = false;
				else
					sb.append (", ");
				sb.append (cfield.getName ());				
			}
		}
		
		// If first is still true nothing was appended, and an empty select list is not valid SQL.
		if (first) {
			throw new IllegalStateException ("No rows in SELECT, all filtered");
		}
		
		// This order must hold: FROM, then WHERE, whose constants are bound by position, then
		// ORDER BY.
		appendFrom (sb);
		List constants = appendWhere (sb);
		appendOrderBy(sb);

		return new Expression.PreparedSql (sb.toString (), constants);
	}

	/**
	 * countRows always passes false. ORDER BY is left out because it cannot change a count.
	 */
	private Expression.PreparedSql toCountSql (boolean distinct) {
		StringBuffer sb = new StringBuffer ();
		sb.append ("SELECT COUNT(");
		if (distinct) sb.append ("DISTINCT ");
		sb.append ("*) ");
		appendFrom (sb);
		List constants = appendWhere (sb);
		return new Expression.PreparedSql (sb.toString (), constants);
	}

	private void appendFrom (StringBuffer sb) {
		sb.append (" FROM ");
		boolean first = true;
		for (Iterator i = usedClasses.iterator (); i.hasNext ();) {
			if (first)
				first = false;
			else
				sb.append (", ");
			sb.append (ClassParser.getTableNameFor ((Class) i.next ()));
		}
	}

	/**
	 * Returns the constants in placeholder order. Without a condition the list is empty, so
	 * nothing gets bound.
	 */
	private List appendWhere (StringBuffer sb) {
		List constants;
		if (condition != null) {
			sb.append (" WHERE ");
			Expression.PreparedSql prepSql = condition.toPreparedSql ();
			constants = prepSql.constants;
			sb.append (prepSql.sqlScript);
		} else {
			constants = Collections.EMPTY_LIST;
		}
		return constants;
	}

	private void appendOrderBy(StringBuffer sb) {
		if (order != null) {
			sb.append (" ORDER BY ");
			sb.append (order.toSql ());
		}
	}

	/**
	* Returns a String representation of this Query object.
	*/
	public String toString () {
		// Renders the SQL with placeholders, rebuilt from the current state on each call. Throws
		// IllegalStateException when the filter rejects every field.
		return toSql ().toString ();
	}

	// ---------------------------------------------------

	private TransactionManager txMgr = null;
	private PreparedStatement statement = null;
	/**
	 * True from beginReadOnly until close. It decides whether close has work to do and blocks
	 * countRows.
	 */
	private boolean shouldClose = false;

	/**
* Executes the query in r/o transaction.
*
* @param retryPolicy retry policy for the whole query execution. No retry is done for objects fetching - once the object
* collection is obtained, it is considered successful.
* @return iterator of the resultset
* @throws NullPointerException is policy is null
* @throws PersistenceException
*/
	public ResultSetIterator execute(RetryPolicy retryPolicy) throws PersistenceException {
		if (retryPolicy == null)
			throw new NullPointerException("policy must not be null");

		// The first call is attempt 1. A negative timeout from the policy stops retrying, and zero
		// retries at once.
		int attempt = 0;
		while (true) {
			try {
				attempt++;
				// Only PersistenceException is retried; IllegalStateException and runtime errors
				// pass straight through. Each retry closes the previous attempt's resources first.
				return execute();
			} catch (PersistenceException pe) {
				long timeOut = retryPolicy.getRetryTimeout(attempt, pe);

				// no more retries
				if (timeOut < 0)
					throw pe;

				// something to log
				log.warn("Retrying SQL query, last failure: ", pe);

				// wait before next retry
				if (timeOut != 0) {
					try {
						Thread.sleep(timeOut);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and rethrows the last query failure, so the
						// caller sees the original cause.
						log.warn(e);
						Thread.currentThread().interrupt();
						throw pe;
					}
				}
			}
		}
	}

	/**
* Executes the query in r/o transaction. The read objects are instances of the resultType given in
* the query constructor. Resources of a previous execution are closed first.
* The iterator from this method must be released by calling close(); otherwise the
* transaction and its connection stay in use.
*
* @return iterator of the resultset
* @throws IllegalStateException when all fields are filtered out
* @throws PersistenceException
*/
	public ResultSetIterator execute() throws PersistenceException {
		return executeInternal (null);
	}

	/**
* Executes the query in r/o transaction. The read objects are instances of the resultType given in
* the query constructor, loaded by the given class loader. Resources of a previous execution are
* closed first. The iterator from this method must be released by calling close(); otherwise the
* transaction and its connection stay in use.
*
* @return iterator of the resultset
* @throws IllegalStateException when all fields are filtered out
* @throws PersistenceException
*/
	public ResultSetIterator execute(ClassLoader loader) throws PersistenceException {
		return executeInternal (loader);
	}

	/**
* Runs the query; a null loader lets the persistence manager use its default.
*/
	private ResultSetIterator executeInternal(ClassLoader loader) throws PersistenceException {
		try {
			// Frees the previous execution's statement and transaction first, so one Query holds
			// at most one of each.
			close ();

			PersistenceManager persMgr = PersistenceManager.getInstance ();
			txMgr = persMgr.getDatabase ().getTransactionManager ();
			txMgr.beginReadOnly ();
			// Set right after the transaction begins. If preparing or running then fails, the
			// transaction stays open until close() ends it.
			shouldClose = true;
			ConnectionMonitor connection = txMgr.getConnection ();

			Expression.PreparedSql prepSql = toSql ();
			statement = connection.prepareStatement (prepSql.sqlScript);
			setConstantsInPrepStmt (prepSql.constants, statement);
			if (limit > 0) {
				// The driver drops the surplus rows; the SQL text is unchanged.
				statement.setMaxRows(limit);
			}
			ResultSet result = statement.executeQuery ();
			ResultSetIterator resultIterator;
			if (loader == null)
				resultIterator = persMgr.iterate(result, resultType);
			else
				resultIterator = persMgr.iterate(result, resultType, loader);
			// Wrapped so that remove() is refused.
			return new ResultSetIteratorWrapper (resultIterator);
		} catch (SQLException e) {
			throw new PersistenceSqlException (e);
		} catch (DatabaseCoreException e) {
			throw new PersistenceDbCoreException (e);
		}
	}

	/**
* Counts the rows in this query. The records are not read, instead the Query
* builds a new 'SELECT count(*) ' ... PreparedStatement, which is executed in
* its own read-only transaction. You can call this method multiple times.
*
* @throws IllegalStateException when the query was executed and not closed yet
* @throws PersistenceException
*/
	public int countRows () throws PersistenceException {
		// countRows uses its own transaction and is refused while an execution is still open.
		if (shouldClose) {
			throw new IllegalStateException ("Cannot count between execute and close");
		}
		try {
			PersistenceManager pm = PersistenceManager.getInstance ();
			final TransactionManager txMgr = pm.getDatabase ().getTransactionManager ();
			txMgr.beginReadOnly ();
			PreparedStatement pstmt = null;
			try {
				Expression.PreparedSql prepSql = toCountSql (false);
				pstmt = txMgr.getConnection ().prepareStatement (prepSql.sqlScript);
				setConstantsInPrepStmt (prepSql.constants, pstmt);
				ResultSet rs = pstmt.executeQuery ();
				// COUNT returns exactly one row, so the result of next() is not checked.
				rs.next ();
				return rs.getInt (1);
			} finally {
				// The nested finally ends the transaction even when closing the statement throws.
				try {
					if (pstmt != null) {
						txMgr.getConnection ().close (pstmt);
					}
				} finally {
					// ends the transaction
					txMgr.end ();
				}
			}
		} catch (DatabaseCoreException e) {
			throw new PersistenceDbCoreException (e);
		} catch (SQLException e) {
			throw new PersistenceSqlException (e);
		}
	}

	static void setConstantsInPrepStmt (List constants, PreparedStatement pstmt) throws SQLException {
		int i = 0, limit = constants.size ();
		while (i < limit) {
			// JDBC parameter indexes start at 1. i is incremented before use, so two constants go
			// to indexes 1 and 2.
			Constant cconst = (Constant) constants.get (i++);
			cconst.setPrepStmtParam (pstmt, i);
		}
	}

	/**
* If the query was already executed, closes the resources - closes the
* prepared statement and ends the transaction. If the query was not executed,
* does nothing.
*
* @throws PersistenceException if closing the statement or ending the transaction fails
*/
	public void close ()  throws PersistenceException {
		try {
			if (shouldClose) {
				// Cleared before cleanup so a failed close does nothing on the next call. The
				// finally clears txMgr and statement even when closing the statement throws.
				shouldClose = false;
				try {
					if (statement != null) {
						txMgr.getConnection ().close (statement);
					}
				} finally {
					txMgr.end ();
					txMgr = null;
					statement = null;
				}
			}
		} catch (SQLException e) {
			throw new PersistenceSqlException (e);
		} catch (DatabaseCoreException e) {
			throw new PersistenceDbCoreException (e);
		}
	}

	// InnerClass

	private final class ResultSetIteratorWrapper implements ResultSetIterator {
		private ResultSetIterator wrappedIterator;

		ResultSetIteratorWrapper(ResultSetIterator wrappedIterator) {
			this.wrappedIterator = wrappedIterator;
		}

		public boolean hasNext() throws PersistenceException {
			return wrappedIterator.hasNext();
		}

		public Object next() throws PersistenceException {
			return wrappedIterator.next();
		}

		public void remove() {
			// The iterator belongs to a read-only transaction, so it cannot remove rows.
			throw new UnsupportedOperationException("Remove not supported in r/o tx");
		}

	}
}
