/*
 * Drives DbPersistenceWaspModule through the life cycle the server uses: load reads the
 * configuration directory from the system property wasp.db.config.dir, init starts the database,
 * and destroy shuts it down and discards the configuration. The tests check normal use between
 * init and destroy. They also check that a missing database.xml is reported only when ApiManager
 * is first asked for, and that a missing directory makes load itself fail.
 */
package com.ixretia.persistence.waspmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.database.ApiManager;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.Database;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TestDatabase;
import com.ixretia.database.config.ConfigHelper;
import com.ixretia.database.config.ConfigurationException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.Query;

import java.io.File;
import java.sql.Connection;

import org.idoox.wasp.WaspInternalException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The module as the server drives it: load, init, use, destroy.
 */
public class DbPersistenceWaspModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Note {
        public long notePK;
        public String text;
    }

    @Test
    public void loadInitAndDestroyShutsTheDatabaseDown() throws Exception {
        // The property must be set before load, which reads it.
        System.setProperty("wasp.db.config.dir", TestDatabase.confDir());
        DbPersistenceWaspModule module = new DbPersistenceWaspModule();
        module.load(null);
        module.init();

        PersistenceManager pm = PersistenceManager.getInstance();
        Class[] classes = {Note.class};
        pm.createTables(classes);
        Note note = new Note();
        note.notePK = 1;
        note.text = "kept";
        pm.insert(note);
        assertEquals(1, new Query(Note.class).countRows());
        pm.dropTables(classes);

        Database db = ApiManager.getApiManager().getDatabase();
        ConnectionMonitor pooled = db.getNoTxConnection();
        // Takes the underlying JDBC connection through its metadata so it can be checked after the
        // pool is shut down.
        Connection conn = pooled.getMetaData().getConnection();
        db.releaseNoTxConnection(pooled);
        String dbName = ApiManager.getApiManager().getDatabaseConfigHelper().getDatabase().getDriverProperty().getDbName();
        // The lock file is named after the database name up to its first semicolon, plus .lck; the
        // test expects it to exist only with the hsql type.
        File lock = new File(dbName.split(";")[0] + ".lck");
        boolean hsql = "hsql".equals(ApiManager.getApiManager().getDatabaseConfigHelper().getDbtype());
        assertEquals(hsql, lock.exists());
        module.destroy();
        // the pool's connections are closed; on HSQLDB SHUTDOWN COMPACT also released the database file's lock
        assertTrue(conn.isClosed());
        assertFalse(lock.getPath(), lock.exists());
        try {
            ConfigHelper.getConfigNames();
            fail("configuration kept after destroy");
        } catch (ConfigurationException e) {
            // After destroy, ConfigHelper reports error 11012 instead of returning names.
            assertEquals(11012, e.getErrorCode());
        }
    }

    @Test
    public void configurationFileMissingIsReportedAtFirstUse() throws Exception {
        System.setProperty("wasp.db.config.dir", folder.getRoot().getPath());
        // load succeeds on an empty directory; the missing file is reported with 11001 at the
        // first ApiManager lookup.
        new DbPersistenceWaspModule().load(null);
        try {
            ApiManager.getApiManager();
            fail("used without database.xml");
        } catch (DatabaseCoreException e) {
            assertEquals(11001, e.getErrorCode());
        }
        // without the database's quoter, a condition's text still quotes its string
        assertEquals("text = 'it''s'", PersistentClass.getInstance(Note.class).field("text").equal("it's").toString());
    }

    @Test
    public void loadWithoutConfigurationDirectoryFails() {
        System.setProperty("wasp.db.config.dir", "no/such/directory");
        try {
            new DbPersistenceWaspModule().load(null);
            fail("loaded without configuration");
        } catch (WaspInternalException e) {
            // load wraps the ConfigurationException in a WaspInternalException.
            assertTrue(e.getCause() instanceof ConfigurationException);
        }
    }
}
