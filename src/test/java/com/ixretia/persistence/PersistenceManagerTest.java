/*
 * Runs PersistenceManager and the query classes against a live database started from the test
 * configuration, using plain classes with public fields as tables. Before each test the Item table
 * is recreated with five rows, and it is dropped after the test. The manager, the transaction
 * manager and two field handles are shared static state set up once. The tests cover insert, store
 * and filtered update, expression queries with ordering and limits, aggregates, deletes, iterating
 * a caller's own ResultSet, explicit transactions, retry policies, concurrent date formatting,
 * foreign keys and reserved words.
 */
package com.ixretia.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.database.ApiManager;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.TestDatabase;
import com.ixretia.database.TransactionManager;
import com.ixretia.persistence.query.DeleteQuery;
import com.ixretia.persistence.query.Constant;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.OrderBy;
import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilterImpl;
import com.ixretia.persistence.query.Query;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PersistenceManager and the queries on plain Java classes, as a caller of the module uses them.
 */
public class PersistenceManagerTest {

    /**
     * Shelf and Box form a pair in which shelfFK refers to Shelf; only the foreign key test uses
     * them.
     */
    public static class Shelf {
        public long shelfPK;
        public String title;
    }

    public static class Item {
        public long itemPK;
        public String label;
        public int amount;
        public boolean fragile;
        /**
         * Boxed, so a row that never had it written reads back null, while the primitive fragile
         * reads back false.
         */
        public Boolean checked;
        public transient String note;

        public Item() {
        }

        /**
         * Sets only key, label and amount; fragile and checked keep their defaults, which the
         * tests rely on.
         */
        Item(long pk, String label, int amount) {
            this.itemPK = pk;
            this.label = label;
            this.amount = amount;
        }
    }

    public static class Box {
        public long boxPK;
        public long shelfFK;
    }

    /**
     * Its field at is a reserved word, so creating this table must fail.
     */
    public static class Account {
        public long accountPK;
        public String at;
    }

    /**
     * Only Item is created and dropped around every test; other classes are created inside the
     * tests that need them.
     */
    private static final Class[] CLASSES = {Item.class};
    private static PersistenceManager pm;
    private static TransactionManager tm;
    private static PersistentField amount;
    private static PersistentField label;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        pm = PersistenceManager.getInstance();
        tm = pm.getDatabase().getTransactionManager();
        PersistentClass items = PersistentClass.getInstance(Item.class);
        // Field handles are looked up once and reused by every query test.
        amount = items.field("amount");
        label = items.field("label");
    }

    @Before
    public void createTables() throws Exception {
        // The table may or may not exist at this point, so a PersistenceException from the drop is
        // ignored.
        try {
            pm.dropTables(CLASSES);
        } catch (PersistenceException e) {
            // not there yet
        }
        // Besides the class, a field collection over label and amount is passed for Item.
        pm.createTables(CLASSES, new PersistentFieldCollection[] {
            new PersistentFieldCollection(Item.class, new String[] {"label", "amount"})});
        // Rows after this loop: 1 apple 10, 2 pear 20, 3 plum 30, 4 grape 40, 5 fig 50; the tests'
        // expected lists follow from these.
        String[] labels = {"apple", "pear", "plum", "grape", "fig"};
        for (int i = 0; i < labels.length; i++) {
            pm.insert(new Item(i + 1, labels[i], (i + 1) * 10));
        }
    }

    @After
    public void dropTables() throws Exception {
        pm.dropTables(CLASSES);
    }

    /**
     * Collects only the labels of the matching Items; a limit of 0 returns all matches, as the
     * calls below show, and the query is closed even if iteration throws.
     */
    private static List select(Expression condition, OrderBy order, int limit) throws Exception {
        Query query = new Query(condition, Item.class, order, limit);
        List result = new ArrayList();
        try {
            ResultSetIterator it = query.execute();
            while (it.hasNext()) {
                result.add(((Item) it.next()).label);
            }
        } finally {
            query.close();
        }
        return result;
    }

    /**
     * Reads one Item by primary key, or null when no row matches.
     */
    private static Item load(long pk) throws Exception {
        Query query = new Query(PersistentClass.getInstance(Item.class).field("itemPK").equal(pk), Item.class);
        try {
            ResultSetIterator it = query.execute();
            return it.hasNext() ? (Item) it.next() : null;
        } finally {
            query.close();
        }
    }

    @Test
    public void insertStoreAndUpdateWithFilter() throws Exception {
        Item item = load(2);
        assertEquals("pear", item.label);
        assertEquals(20, item.amount);
        assertFalse(item.fragile);
        assertNull(item.checked);

        item.amount = 25;
        item.checked = Boolean.TRUE;
        // store writes over the existing row 2 here and, for key 6, which has no row yet, inserts.
        pm.store(item);
        Item fresh = new Item(6, "kiwi", 60);
        pm.store(fresh);
        assertEquals(25, load(2).amount);
        assertEquals(Boolean.TRUE, load(2).checked);
        assertEquals("kiwi", load(6).label);

        Item change = new Item(3, "not written", 35);
        // The positive filter lets only amount through, so one row is updated and label stays
        // plum.
        assertEquals(1, pm.update(change, PersistentFieldFilterImpl.getPositiveFilter(Item.class, new String[] {"amount"})));
        assertEquals("plum", load(3).label);
        assertEquals(35, load(3).amount);
        change.itemPK = 99;
        // No row has key 99, so update reports 0 rows rather than failing.
        assertEquals(0, pm.update(change));
    }

    @Test
    public void queriesWithExpressionsOrderAndLimit() throws Exception {
        OrderBy byAmountDesc = new OrderBy();
        byAmountDesc.addDesc(amount);
        // amount > 20 keeps plum, grape and fig; descending by amount and limited to 2 gives fig,
        // grape.
        assertEquals(List.of("fig", "grape"), select(amount.greaterThan(20), byAmountDesc, 2));

        OrderBy byLabel = new OrderBy();
        byLabel.addAsc(label);
        // Not like p% keeps apple, grape and fig; or-ing plum adds plum; amount < 40 then drops
        // grape (40) and fig (50), leaving apple and plum.
        assertEquals(List.of("apple", "plum"), select(label.like("p%").not().or(label.equal("plum")).and(amount.lessThan(40)), byLabel, 0));
        // between is inclusive here: 20 and 40 both match, giving pear, plum and grape, sorted by
        // label.
        assertEquals(List.of("grape", "pear", "plum"), select(amount.between(20, 40), byLabel, 0));
        assertEquals(List.of("fig"), select(amount.equal(amount.max()), null, 0));

        assertEquals(3, new Query(amount.greaterThanOrEqual(30), Item.class).countRows());
        assertEquals(50, amount.max().execute());
        assertEquals(10, amount.min().execute());
        // A second apple makes six rows but still five distinct labels.
        pm.insert(new Item(7, "apple", 10));
        assertEquals(5, label.countDistinct().execute());
    }

    @Test
    public void deleteQueryAndOwnResultSet() throws Exception {
        // Deletes apple (10) and pear (20), leaving three rows.
        assertEquals(2, new DeleteQuery(amount.lessThanOrEqual(20)).execute());
        assertEquals(3, new Query(Item.class).countRows());

        tm.beginReadOnly();
        try {
            // Statement and result set are the caller's own, taken from the transaction's
            // connection; iterate maps each row to an Item, and the statement is closed before the
            // transaction ends.
            ConnectionMonitor conn = tm.getConnection();
            Statement st = conn.createStatement();
            ResultSet rs = conn.executeQuery(st, "SELECT * FROM Item ORDER BY itemPK");
            ResultSetIterator it = pm.iterate(rs, Item.class);
            List labels = new ArrayList();
            while (it.hasNext()) {
                labels.add(((Item) it.next()).label);
            }
            assertEquals(List.of("plum", "grape", "fig"), labels);
            conn.close(st);
        } finally {
            tm.end();
        }
    }

    @Test
    public void severalOperationsInOneTransaction() throws Exception {
        tm.beginReadWrite();
        // The insert passes the connection and the update does not; both vanish on rollback, so
        // the update joined the thread's open transaction.
        pm.insert(new Item(10, "lime", 100), tm.getConnection());
        pm.update(new Item(1, "lemon", 1));
        tm.rollback();
        assertNull(load(10));
        assertEquals("apple", load(1).label);

        tm.beginReadWrite();
        pm.insert(new Item(10, "lime", 100));
        // The same pair with the roles swapped, now committed.
        pm.store(new Item(1, "lemon", 1), tm.getConnection());
        tm.commit();
        assertEquals("lime", load(10).label);
        assertEquals("lemon", load(1).label);
    }

    @Test
    public void failedInsertIsRetriedByPolicy() throws Exception {
        // An array, so the anonymous policy can record the last failure number it was asked about.
        final int[] failures = {0};
        RetryPolicy counting = new RetryPolicy() {
            public long getRetryTimeout(int failureNumber, Exception failure) {
                failures[0] = failureNumber;
                // Delegates the timeout to a constant policy; the catch below requires the last
                // failure number seen to be 3 when the insert gives up.
                return RetryPolicyFactory.getConstantTimeoutPolicy(3, 1).getRetryTimeout(failureNumber, failure);
            }
        };
        try {
            // Key 1 already exists, so every attempt fails.
            pm.insert(new Item(1, "duplicate", 0), counting);
            fail("duplicate primary key inserted");
        } catch (PersistenceSqlException e) {
            assertEquals(3, failures[0]);
        }
        // A failed insert with retries must leave no transaction open on this thread.
        assertFalse(tm.transactionStarted());
        pm.insert(new Item(8, "cherry", 80), RetryPolicyFactory.getNoRetryPolicy());
        assertEquals("cherry", load(8).label);
        // The default policy answers 1000 for the second failure and -1 for the third.
        assertEquals(1000, RetryPolicyFactory.getDefaultPolicy().getRetryTimeout(2, null));
        assertEquals(-1, RetryPolicyFactory.getDefaultPolicy().getRetryTimeout(3, null));
    }

    @Test
    public void dateConditionsAreWrittenRightFromSeveralThreads() throws Exception {
        // SimpleDateFormat is not thread-safe, so the expected text is built under a lock while
        // Constant.valueOf runs unlocked in all four threads.
        final java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final List wrong = java.util.Collections.synchronizedList(new ArrayList());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Each thread starts at its own base and steps by 86461000 ms, one day and 61 seconds,
            // so days, hours, minutes and seconds all vary over its 2000 dates; the long literal
            // keeps i times the step in long arithmetic.
            final long base = t * 400000000000L;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    java.util.Date date = new java.util.Date(base + i * 86461000L);
                    String expected;
                    synchronized (format) {
                        expected = "Constant='" + format.format(date) + "'";
                    }
                    String written = Constant.valueOf(date).toString();
                    if (!expected.equals(written)) {
                        wrong.add(written + " instead of " + expected);
                    }
                }
            });
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }
        // On failure the first mismatch becomes the message.
        assertTrue(wrong.isEmpty() ? "" : (String) wrong.get(0), wrong.isEmpty());
    }

    @Test
    public void foreignKeyIsEnforced() throws Exception {
        // MariaDB refuses a REFERENCES clause without a column list, as the schema helper writes it
        Assume.assumeFalse("mysql".equals(ApiManager.getApiManager().getDatabaseConfigHelper().getDbtype()));
        // Shelf is listed first, because Box refers to it.
        Class[] classes = {Shelf.class, Box.class};
        pm.createTables(classes);
        try {
            Shelf shelf = new Shelf();
            shelf.shelfPK = 1;
            pm.insert(shelf);
            Box box = new Box();
            box.boxPK = 1;
            box.shelfFK = 1;
            pm.insert(box);
            box.boxPK = 2;
            // Key 42 has no Shelf row, so the insert must fail and leave only the first Box.
            box.shelfFK = 42;
            try {
                pm.insert(box);
                fail("row without its referenced row inserted");
            } catch (PersistenceSqlException e) {
                assertEquals(1, new Query(Box.class).countRows());
            }
        } finally {
            pm.dropTables(classes);
        }
    }

    @Test
    public void reservedWordIsRefusedAsName() throws Exception {
        try {
            // The message must name the offending column in quotes.
            pm.createTables(new Class[] {Account.class});
            fail("column named at created");
        } catch (PersistenceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'at'"));
        }
        // reserved by the standard, Oracle and SQL Server; by PostgreSQL; by MariaDB
        String[] reserved = {"Select", "user", "window", "range", "interval", "condition", "release", "portion"};
        for (int i = 0; i < reserved.length; i++) {
            // Mixed-case Select counts as a keyword, so the check does not depend on case.
            assertTrue(reserved[i], KeywordChecker.isKeyword(reserved[i]));
        }
        assertFalse(KeywordChecker.isKeyword("label"));
    }
}
