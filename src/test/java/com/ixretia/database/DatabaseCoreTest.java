/*
 * Tests the database core against a live test database. Class setup starts it through
 * TestDatabase, keeps the ApiManager and its TransactionManager in static fields shared by all
 * tests, and recreates the DbCoreItem table. Each test works on its own id value, from 1 to 6, so
 * rows committed or rolled back by one test do not change the counts in another. The insert helper
 * needs a transaction begun by the caller, while count runs in a read-only transaction of its own.
 * Several tests assume no transaction is open when they start, so each test ends, commits or rolls
 * back whatever it begins.
 */
package com.ixretia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.database.mysql.MySqlDriver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database core as a DatabaseApi component uses it: bootstrap through ApiManager,
 * nested transactions, SQL through ConnectionMonitor, quoting.
 */
public class DatabaseCoreTest {

    /**
     * Set once in start and shared by every test.
     */
    private static ApiManager apiManager;
    private static TransactionManager tm;

    @BeforeClass
    public static void start() throws Exception {
        apiManager = TestDatabase.start();
        tm = apiManager.getDatabase().getTransactionManager();
        // Dropping the table first removes rows left from an earlier run before CREATE makes it
        // again.
        TestDatabase.execute("DROP TABLE DbCoreItem", true);
        TestDatabase.execute("CREATE TABLE DbCoreItem (id INTEGER, txt VARCHAR(200))", false);
    }

    /**
     * Runs on the current transaction's connection, so a transaction must be open; outside one,
     * getConnection returns null (see preparedStatementsAreCachedPerConnection).
     */
    private static void insert(int id, String txt) throws Exception {
        // The statement is closed through the connection monitor, which caches it for the next
        // prepare of the same SQL.
        PreparedStatement ps = tm.getConnection().prepareStatement("INSERT INTO DbCoreItem (id, txt) VALUES (?, ?)");
        ps.setInt(1, id);
        ps.setString(2, txt);
        tm.getConnection().executeUpdate(ps);
        tm.getConnection().close(ps);
    }

    /**
     * Runs in its own read-only transaction, so it sees only committed rows. Called while another
     * transaction is suspended, it shows what that transaction has not yet committed.
     */
    private static int count(int id) throws Exception {
        tm.beginReadOnly();
        try {
            PreparedStatement ps = tm.getConnection().prepareStatement("SELECT COUNT(*) FROM DbCoreItem WHERE id = ?");
            ps.setInt(1, id);
            ResultSet rs = tm.getConnection().executeQuery(ps);
            // COUNT(*) always returns exactly one row, so the result of next is not checked.
            rs.next();
            int n = rs.getInt(1);
            tm.getConnection().close(ps);
            return n;
        } finally {
            tm.end();
        }
    }

    @Test
    public void bootstrapsComponentsByMapping() throws Exception {
        // start returns the same manager that the static accessor hands out.
        assertSame(apiManager, ApiManager.getApiManager());
        assertTrue(ApiManager.anyApiManagerUsed());
        DatabaseConfigHelper config = apiManager.getDatabaseConfigHelper();
        assertEquals(config.getDatabase().getDriverProperty().getType(), config.getDbtype());
        // The backend map turns the Driver interface name into a class name that instantiates as a
        // Driver.
        assertTrue(Class.forName(config.getDatabaseDependantBackendMap(Driver.class.getName())).newInstance() instanceof Driver);

        FetchLongTextManager fetch = (FetchLongTextManager) apiManager.getApiInstance(FetchLongTextManager.class.getName());
        // getApiInstance returns the same instance on every call, whereas
        // getDatabaseDependantInstance below returns a new one each time.
        assertSame(fetch, apiManager.getApiInstance(FetchLongTextManager.class.getName()));
        tm.beginReadWrite();
        try {
            // the connection initializer has taken the pooled connection out of auto-commit
            assertFalse(tm.getConnection().getUnderliedConnection().getAutoCommit());
            insert(1, "a long text");
            Statement st = tm.getConnection().createStatement();
            ResultSet rs = tm.getConnection().executeQuery(st, "SELECT txt FROM DbCoreItem WHERE id = 1");
            assertTrue(rs.next());
            assertEquals("a long text", fetch.fetchLongText(rs, 1));
            tm.getConnection().close(st);
        } finally {
            // Rolling back keeps row id 1 out of the table.
            tm.rollback();
        }

        Shutdown shutdown = (Shutdown) apiManager.getDatabaseDependantInstance(Shutdown.class.getName());
        assertNotSame(shutdown, apiManager.getDatabaseDependantInstance(Shutdown.class.getName()));
    }

    @Test
    public void nestedTransactionsCommitOnlyAtTheOutermostLevel() throws Exception {
        tm.beginReadWrite();
        long id = tm.getTransactionId();
        // A nested begin joins the outer transaction and keeps its id. The inner commit only
        // lowers the nesting level, so the transaction is still started afterwards.
        tm.beginReadWrite();
        assertEquals(id, tm.getTransactionId());
        insert(2, "nested");
        tm.commit();
        assertTrue(tm.transactionStarted());

        // an independent transaction while the outer one is suspended does not see the row
        TransactionManager.TransactionContext outer = tm.suspendTransaction();
        assertFalse(tm.transactionStarted());
        // Gives 0 because the row inserted by the suspended outer transaction is not committed
        // yet.
        assertEquals(0, count(2));
        tm.resumeTransaction(outer);

        // The outermost commit ends the transaction; now count finds the row, so 1.
        tm.commit();
        assertFalse(tm.transactionStarted());
        assertEquals(1, count(2));

        tm.beginReadOnly();
        assertTrue(tm.getTransactionId() != id);
        tm.end();
    }

    @Test
    public void commitAfterInnerRollbackFails() throws Exception {
        tm.beginReadWrite();
        insert(3, "rolled back");
        tm.beginReadWrite();
        // An inner rollback marks the whole transaction, so the outer commit fails with
        // ERROR_COMMIT_ROLLBACK. The row with id 3 is gone after the final rollback.
        tm.rollback();
        try {
            tm.commit();
            fail("commit after an inner rollback");
        } catch (DatabaseCoreException e) {
            assertEquals(DatabaseCoreErrorCodes.ERROR_COMMIT_ROLLBACK, e.getErrorCode());
        }
        // the caller rolls back what failed to commit, as the persistence layer does
        tm.rollback();
        assertFalse(tm.transactionStarted());
        assertEquals(0, count(3));
    }

    @Test
    public void commitWithoutTransactionFails() throws Exception {
        try {
            tm.commit();
            fail("commit without a transaction");
        } catch (DatabaseCoreException e) {
            assertEquals(DatabaseCoreErrorCodes.ERROR_NO_TRANSACTION, e.getErrorCode());
        }
    }

    @Test
    public void preparedStatementsAreCachedPerConnection() throws Exception {
        String sql = "SELECT txt FROM DbCoreItem WHERE id = ?";
        tm.beginReadOnly();
        try {
            ConnectionMonitor conn = tm.getConnection();
            PreparedStatement first = conn.prepareStatement(sql);
            first.setMaxRows(1);
            // A statement closed through the monitor goes back to the cache. Preparing the same
            // SQL again returns the same underlying statement, with maxRows reset from 1 to 0. A
            // third prepare while the second is still open gets a different wrapper.
            conn.close(first);
            PreparedStatement second = conn.prepareStatement(sql);
            assertSame(first.unwrap(PreparedStatement.class), second.unwrap(PreparedStatement.class));
            assertEquals(0, second.getMaxRows());
            PreparedStatement other = conn.prepareStatement(sql);
            assertNotSame(second, other);
            conn.close(second);
            conn.close(other);
        } finally {
            tm.end();
        }
        // Once the transaction has ended there is no current connection, so getConnection returns
        // null.
        ConnectionMonitor closed = tm.getConnection();
        assertEquals(null, closed);
    }

    @Test
    public void connectionOutsideTransactionsCommitsAtOnce() throws Exception {
        Database db = apiManager.getDatabase();
        ConnectionMonitor conn = db.getNoTxConnection();
        // A no-transaction connection commits each update at once, so count sees row 4 even though
        // there is no commit. After release the monitor refuses further use with
        // ERROR_NO_TRANSACTION.
        conn.executeUpdate("INSERT INTO DbCoreItem (id, txt) VALUES (4, 'autocommit')");
        db.releaseNoTxConnection(conn);
        assertEquals(1, count(4));
        try {
            conn.createStatement();
            fail("released connection used");
        } catch (DatabaseCoreException e) {
            assertEquals(DatabaseCoreErrorCodes.ERROR_NO_TRANSACTION, e.getErrorCode());
        }
    }

    @Test
    public void poolRecoveryKeepsEveryConnection() throws Exception {
        final Database db = apiManager.getDatabase();
        int max = apiManager.getDatabaseConfigHelper().getDatabase().getConnectionPool().getMaxPoolSize();
        ConnectionMonitor[] held = new ConnectionMonitor[max];
        // Takes every connection of the pool, then closes each one's underlying connection after
        // releasing it, which leaves the pool holding only dead connections.
        for (int i = 0; i < max; i++) {
            held[i] = db.getNoTxConnection();
        }
        for (int i = 0; i < max; i++) {
            java.sql.Connection conn = held[i].getUnderliedConnection();
            db.releaseNoTxConnection(held[i]);
            conn.close();
        }
        // every pooled connection is dead: the transaction re-initialises the pool
        tm.beginReadOnly();
        // The next transaction still gets an open connection, because the pool has been
        // re-initialised.
        assertFalse(tm.getConnection().getUnderliedConnection().isClosed());
        tm.end();

        // and all its connections can still be held at once
        for (int i = 0; i < max - 1; i++) {
            held[i] = db.getNoTxConnection();
        }
        final ConnectionMonitor[] last = new ConnectionMonitor[1];
        Thread taker = new Thread(() -> {
            try {
                last[0] = db.getNoTxConnection();
            } catch (DatabaseCoreException e) {
                throw new RuntimeException(e);
            }
        });
        taker.start();
        taker.join(10000);
        boolean given = !taker.isAlive();
        for (int i = 0; i < max - 1; i++) {
            db.releaseNoTxConnection(held[i]);
        }
        taker.join();
        db.releaseNoTxConnection(last[0]);
        assertTrue("the last connection of the pool was not given", given);
    }


    @Test
    public void statementClosedTwiceStaysCachedForTheNextCaller() throws Exception {
        TestDatabase.execute("INSERT INTO DbCoreItem (id, txt) VALUES (6, 'twice')", false);
        String sql = "SELECT txt FROM DbCoreItem WHERE id = ?";
        tm.beginReadOnly();
        try {
            ConnectionMonitor conn = tm.getConnection();
            PreparedStatement first = conn.prepareStatement(sql);
            conn.close(first);
            // The statement is closed directly after the monitor has already closed it. The second
            // prepare gets it from the cache, and closing first once more must not close the
            // statement that second now uses, which the query then checks.
            first.close();
            PreparedStatement second = conn.prepareStatement(sql);
            second.setInt(1, 6);
            // the earlier caller closes its statement once more
            first.close();
            ResultSet rs = conn.executeQuery(second);
            assertTrue(rs.next());
            assertEquals("twice", rs.getString(1));
            conn.close(second);
        } finally {
            tm.end();
        }
    }

    @Test
    public void failedCommitOrRollbackReleasesTheConnection() throws Exception {
        int max = apiManager.getDatabaseConfigHelper().getDatabase().getConnectionPool().getMaxPoolSize();
        // Repeated max times, so if each failed end kept its connection the pool would be empty by
        // the end of the loop. Ending a transaction whose connection is closed fails with error
        // 12032.
        for (int i = 0; i < max; i++) {
            tm.beginReadOnly();
            tm.getConnection().getUnderliedConnection().close();
            try {
                tm.end();
                fail("rollback on a closed connection");
            } catch (DatabaseCoreException e) {
                assertEquals(12032, e.getErrorCode());
            }
        }
        // every connection went back to the pool: a transaction still gets one
        final boolean[] began = new boolean[1];
        // A separate thread with a 10000 ms join bounds the wait in case the pool is empty; began
        // stays false if the thread blocks or throws.
        Thread taker = new Thread(() -> {
            try {
                tm.beginReadOnly();
                began[0] = !tm.getConnection().getUnderliedConnection().isClosed();
                tm.end();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        taker.start();
        taker.join(10000);
        assertTrue("no connection was given after failed transaction ends", began[0]);

        tm.beginReadWrite();
        tm.getConnection().getUnderliedConnection().close();
        try {
            // Commit on a closed connection throws SQLException, yet the transaction is over
            // afterwards.
            tm.commit();
            fail("commit on a closed connection");
        } catch (java.sql.SQLException e) {
            // the transaction is over all the same
            assertFalse(tm.transactionStarted());
        }
    }

    /** A component whose first initialisation fails. */
    public static class FailingOnce extends DatabaseApi {
        /**
         * Counts init calls across instances; it stays at the value this test reached because it
         * is static.
         */
        static int inits;

        public void init(ApiManager apiManager) throws DatabaseCoreException {
            super.init(apiManager);
            // Post-increment makes only the first call see 0 and throw 12052; every later call
            // sees 1 or more and succeeds.
            if (inits++ == 0) {
                throw new DatabaseCoreException(12052, "first init fails");
            }
        }
    }

    @Test
    public void componentWhoseInitFailedIsInitialisedAgain() throws Exception {
        try {
            apiManager.getApiInstance(FailingOnce.class.getName());
            fail("init failure not reported");
        } catch (DatabaseCoreException e) {
            assertEquals(12052, e.getErrorCode());
        }
        // After a failed init the manager initialises the component again instead of keeping the
        // failed one, so inits reaches 2.
        assertTrue(apiManager.getApiInstance(FailingOnce.class.getName()) instanceof FailingOnce);
        assertEquals(2, FailingOnce.inits);
    }


    @Test
    public void mysqlUserWithoutPasswordConnects() throws Exception {
        // .ci/databases creates the user backend_nopw without a password
        Assume.assumeTrue("mysql".equals(apiManager.getDatabaseConfigHelper().getDbtype()));
        // A null password must still give a usable connection, which is closed straight away.
        // Assume skips the test on any other database type.
        MySqlDriver driver = new MySqlDriver();
        driver.init("localhost", 3306, "backend", "backend_nopw", null);
        driver.getConnection().close();
    }

    @Test
    public void quotedStringsRoundTrip() throws Exception {
        Quoter quoter = apiManager.getDatabase().getQuoter();
        // The text contains single quotes and backslashes, and the literal built by the quoter
        // must carry both through unchanged for the value read back to equal it.
        String text = "it's a 'quoted' text in C:\\new\\table\\";
        TestDatabase.execute("INSERT INTO DbCoreItem (id, txt) VALUES (5, " + quoter.quote(text, false) + ")", false);
        tm.beginReadOnly();
        try {
            Statement st = tm.getConnection().createStatement();
            ResultSet rs = tm.getConnection().executeQuery(st, "SELECT txt FROM DbCoreItem WHERE id = 5");
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
            tm.getConnection().close(st);
        } finally {
            tm.end();
        }
    }
}
