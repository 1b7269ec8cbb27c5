/*
 * Exercises ConfigHelper on a private copy of the test configuration: each test writes
 * database.xml into a temporary folder, optionally with one text replacement, and points
 * ConfigHelper at that folder. The tests look entries up by name and check the error codes for an
 * unknown name and a missing directory. They also edit the file and reload, to see that an
 * ApiManager obtained earlier picks up a new Quoter or reports a broken mapping.
 */
package com.ixretia.database.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.database.ApiManager;
import com.ixretia.database.TestDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading, looking up and reloading the configuration; a reload re-initialises the Database.
 */
public class ConfigHelperTest {

    /**
     * Kept with its double quotes so that only the whole quoted attribute value matches the
     * replacement.
     */
    private static final String DEFAULT_QUOTER = "\"com.ixretia.database.DefaultQuoter\"";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Loads a copy of the test configuration in which from is replaced by to. */
    private File load(String from, String to) throws Exception {
        File file = new File(folder.getRoot(), "database.xml");
        String xml = new String(Files.readAllBytes(new File(TestDatabase.confDir(), "database.xml").toPath()), "UTF-8");
        Files.write(file.toPath(), xml.replace(from, to).getBytes("UTF-8"));
        // Calling init again replaces whatever an earlier test loaded; load("", "") writes the
        // text unchanged, since replacing the empty string with itself changes nothing.
        ConfigHelper.init(folder.getRoot().getPath());
        return file;
    }

    @Test
    public void loadsLooksUpAndReloads() throws Exception {
        File file = load("", "");
        assertArrayEquals(new String[] {"database"}, ConfigHelper.getConfigNames());
        assertEquals("database", ConfigHelper.getConfigurable("database").getName());
        assertEquals(file.getName(), ConfigHelper.getConfigInfo("database").getConfigFile().getName());

        ApiManager apiManager = ApiManager.getApiManager("database");
        // The default quoter gives a plain quoted literal; after reload the same ApiManager
        // returns the mssql form, so reload works on the existing Database and needs no new
        // lookup.
        assertEquals("'x'", apiManager.getDatabase().getQuoter().quote("x", false));

        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        Files.write(file.toPath(), xml.replace(DEFAULT_QUOTER, "\"com.ixretia.database.mssql.Quoter\"").getBytes("UTF-8"));
        ConfigHelper.reload("database");
        assertEquals("N'x'", apiManager.getDatabase().getQuoter().quote("x", false));
    }

    @Test
    public void namedConfigurationFileIsTheOneInTheDirectory() throws Exception {
        File file = load("", "");
        ConfigHelper.init(folder.getRoot().getPath(), file.getName());
        assertEquals(file.getAbsoluteFile(), ConfigHelper.getConfigInfo("database").getConfigFile().getAbsoluteFile());
    }

    @Test
    public void unknownConfigurationNameFails() throws Exception {
        load("", "");
        try {
            ConfigHelper.getConfigurable("nothing");
            fail("unknown configuration found");
        } catch (ConfigurationException e) {
            // An unknown name yields error code 11001; the missing directory below yields 11002.
            assertEquals(11001, e.getErrorCode());
        }
        try {
            ConfigHelper.init(new File(folder.getRoot(), "missing").getPath());
            fail("missing directory read");
        } catch (ConfigurationException e) {
            assertEquals(11002, e.getErrorCode());
        }
    }

    @Test
    public void reloadWithBrokenMappingFails() throws Exception {
        load("", "");
        // The Database must exist before the broken file is loaded, so that reload has something
        // to re-initialise.
        ApiManager.getApiManager("database");

        // init accepts the file with the Quoter mapping renamed; the failure only surfaces at
        // reload, with a message beginning (12044).
        load("interfaceName=\"com.ixretia.database.Quoter\"", "interfaceName=\"unused\"");
        try {
            ConfigHelper.reload("database");
            fail("reloaded without a Quoter mapping");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("(12044)"));
        }

        String driver = "interfaceName=\"com.ixretia.database.Driver\" className=\"";
        // The prefix makes the driver class unloadable, and reload then fails with (12011).
        load(driver, driver + "no.such.");
        try {
            ConfigHelper.reload("database");
            fail("reloaded with a missing driver class");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("(12011)"));
        }
    }
}
