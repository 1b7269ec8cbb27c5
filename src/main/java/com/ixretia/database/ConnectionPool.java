package com.ixretia.database;

import com.idoox.debug.Category;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * <p>Implementation of the connection pool. The constants are defined in
 * database.xml see {@link Database} javadoc.
 * </p>
 *
 */
public class ConnectionPool {
	/** see #getConnection and #releaseConnection */
	protected Vector pool = null;

	/** see #getConnection and #releaseConnection */
	protected Vector allConnections = null;

	/** Cache of prepared statements of the pooled connections. */
	private PreparedStatementCache pstmtCache = null;

	/** SQL driver. */
	private Driver driver;

	/** Timer for checking recent usage of pooled connections */
	private Timer timer = null;

	private static Category log = Category.getCategory("com.ixretia.database.ConnectionPool");

	/**
	 * number of connections currently being used
	 */
	private int currentlyUsedConnections;

	/**
	 * maximal number of connexions used together
	 */
	private int maxUsedTogether;

	/**
	 * 	default connection pool size
	 */
	private int defaultPoolSize;

	/**
	 * 	maximal connection pool size
	 */
	private int maxPoolSize;

	/**
	 * hours between cleaning procedure for the pool */
	private int cleaningInterval;

	/**
	 * The size of the map used for storing statements in memory for preparedStatementCache.
	 */
	private int preparedStatementCacheSize;


	/**
	 * Initialization method. Create the object used for connection from to
	 * actual connection from pool. Use no authentication connection request.
	 * @param driver Already instanced driver that can make actual
	 * connection to the database.
	 * @param defaultPoolSize Default number of connections to be placed into
	 * the pool during first initialization.
	 * @param maxPoolSize Maximum number of connections in the pool. If the method
	 * {@link #getConnection} is called after driving the pool to the namesake
	 * limit, the thread will stuck until one connection is release back into
	 * the pool.
	 * @param cleaningInterval Number of hours between closing not used
	 * connection to the database.
	 * @param preparedStatementCacheSize The size of the map used for storing
	 * statements
	 */
	public synchronized void init(Driver driver, int defaultPoolSize,
		int maxPoolSize, int cleaningInterval, int preparedStatementCacheSize) throws DatabaseCoreException {

		// init only stores the parameters. reinit opens the connections and starts the sweeper.
		this.driver = driver;
		this.defaultPoolSize = defaultPoolSize;
		this.maxPoolSize = maxPoolSize;
		this.cleaningInterval = cleaningInterval;
		this.preparedStatementCacheSize = preparedStatementCacheSize;

		reinit();
	}

	/**
	 * Reinitialize database connection. Close existing connections, if any,
	 * clear connection pool and create new one with the same parameters.
	 */
	public synchronized void reinit() throws DatabaseCoreException {
		if (pstmtCache != null) {
			// The old cache is destroyed here, and a new one is created only after the old
			// connections are closed.
			pstmtCache.destroy();
		}

		if (allConnections != null) {
			// closeConnections also cancels the old timer, so reinit never leaves two sweepers
			// running.
			closeConnections();
		}

		pool = new Vector(defaultPoolSize);
		allConnections = new Vector(defaultPoolSize);
		pstmtCache = new PreparedStatementCache(preparedStatementCacheSize);

		int i = 0;

		try {
			// If the driver fails partway, the connections opened so far stay in the pool, no
			// timer is scheduled and the usage counters are not reset.
			while (i < defaultPoolSize) {

				Connection connection = driver.getConnection();
				if (connection == null) {
					throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_OBTAIN_CONNECTION, DatabaseCoreBundle.getString("ERROR_12021_ObtainConnection"));
				}
				pool.add(connection);
				allConnections.add(connection);
				i++;
			}
		} catch (SQLException e) {
			throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_OBTAIN_CONNECTION, DatabaseCoreBundle.getString("ERROR_12021_ObtainConnection"), e);
		}

		// Configure timer, as cleaning interval is specified in hours;
		// we don't need to run cleaner in any smaller interval
		timer = new Timer(true);

		// Hours to milliseconds, with the long cast done first so large values do not overflow
		// int. For example, 2 hours gives 7,200,000 ms. Timer.schedule rejects a period of 0 or
		// less with IllegalArgumentException.
		long interval = (long) cleaningInterval * 1000L * 60L * 60L;
		timer.schedule(new ConnectionPoolSweeper(this), interval, interval);
		currentlyUsedConnections = 0;
		maxUsedTogether = 0;
	}

	/**
	 * Destroy pool object, close all connections in it, clear basic
	 * information about pool.
	 */
	public void destroy() {
		if (pstmtCache != null) {
			pstmtCache.destroy();
		}
		closeConnections();
	}

	/**
	 * close unnecessary unused connections, follow connection usage statistics
	 */
	public synchronized void sweepConnections() {
		// Keeps max(defaultPoolSize, peak use since the last sweep). For example, 10 open
		// connections, default 4 and peak 6 means up to 4 idle ones are closed.
		int toClose = allConnections.size() - Math.max(defaultPoolSize, maxUsedTogether);

		while (toClose > 0) {
			// Only idle connections are closed, taken from the end of the pool, which holds the
			// most recently released. The loop stops early when the pool runs out.
			int index = pool.size() - 1;
			if (index < 0) {
				break;
			}

			Connection conn = (Connection) pool.get(index);
			pool.remove(index);
			allConnections.remove(conn);
			toClose--;

			try {
				pstmtCache.closeConnection(conn);
				conn.close();
			} catch (SQLException e) {
				log.error(DatabaseCoreBundle.getString("ERROR_12062_CloseConnection"), e);
			}
		}
		// The peak restarts from current use, so the next sweep measures only the interval that
		// follows.
		maxUsedTogether = currentlyUsedConnections;
	}

	/**
	 * Closes all connections in this pool. This method is typically called
	 * before configuration change, or during server shutdown.
	 */
	public synchronized void closeConnections() {
		if (timer != null) {
			// After a plain closeConnections no sweeps run until reinit schedules a new timer.
			timer.cancel();
		}

		if (allConnections != null) {
			while (allConnections.size() > 0) {

				// Every connection is closed, including those handed out and not yet released.
				Connection conn = (Connection) allConnections.remove(0);
				try {
					pstmtCache.closeConnection(conn);
					conn.close();
				} catch (SQLException e) {
					log.error(DatabaseCoreBundle.getString("ERROR_12062_CloseConnection"), e);
				}
			}
		}
		allConnections = new Vector();
		pool = new Vector();
	}

	/**
	 * Obtain database connection, possibly from a pool.
	 * If the pool is full and none connection is available wait for
	 * free connection. It could be waiting for ever since no maximum
	 * timeout is yet implemented.
	 * @return Ready to use database connection.
	 */
	public synchronized Connection getConnection() throws SQLException, DatabaseCoreException {
		Connection connection = getConnectionFromPool();

		if (connection == null) {
			// The limit counts connections handed out, not all open connections.
			if (currentlyUsedConnections < maxPoolSize) {
				connection = driver.getConnection();
				if (connection == null) {
					throw new DatabaseCoreException(
						DatabaseCoreErrorCodes.ERROR_OBTAIN_CONNECTION, DatabaseCoreBundle.getString("ERROR_12021_ObtainConnection"));
				}
				// A new connection joins allConnections now and the pool only when it is released.
				allConnections.add(connection);
			} else {
				do {
					try {
						// wait() releases the pool lock. The loop is needed because another waiter
						// woken by notifyAll may take the released connection first.
						wait();
					} catch (InterruptedException ie) {
						// The interrupt flag is restored before giving up.
						Thread.currentThread().interrupt();
						throw new DatabaseCoreException(
							DatabaseCoreErrorCodes.ERROR_OBTAIN_CONNECTION, DatabaseCoreBundle.getString("ERROR_12021_ObtainConnection"), ie);
					}
					connection = getConnectionFromPool();
				} while (connection == null);
			}
		}

		currentlyUsedConnections++;
		if (maxUsedTogether < currentlyUsedConnections) {
			maxUsedTogether = currentlyUsedConnections;
		}
		return connection;
	}

	private synchronized Connection getConnectionFromPool() {
		Connection connection = null;

		if (pool.size() > 0) {
			// Connections are taken from the front while releaseConnection appends to the end, so
			// idle connections are reused in turn.
			connection = (Connection) pool.remove(0);
		}

		return connection;
	}

	/**
	 * Returns the connection to the pool that is then ready to be used
	 * from another thread.
	 */
	public synchronized void releaseConnection(Connection conn) {
		currentlyUsedConnections--;
		pool.add(conn);
		// notifyAll wakes every waiting getConnection. One gets the connection and the rest wait
		// again.
		notifyAll();
	}

	String getDummyQuery() {
		return driver.getDummyQuery();
	}

	PreparedStatementCache getPreparedStatementCache() {
		return pstmtCache;
	}

	/**
	 * Connection cleaning process
	 */
	static class ConnectionPoolSweeper extends TimerTask {
		private final ConnectionPool connectionPool;

		ConnectionPoolSweeper(ConnectionPool connectionPool) {
			this.connectionPool = connectionPool;
		}

		public void run() {
			// This runs on the timer thread. sweepConnections is synchronized, so it cannot
			// interleave with getConnection or releaseConnection.
			connectionPool.sweepConnections();
		}
	}

}
