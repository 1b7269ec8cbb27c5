/*
 * Checks the SQL that four database-specific schema helpers generate from a parsed class, and the
 * error each of five drivers gives when its JDBC class cannot be loaded, all without a server.
 * Each helper's create commands are joined and compared as text, so column order, type names and
 * spacing after whitespace is collapsed are all part of what is checked.
 */
package com.ixretia.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.database.ConfigurableDriver;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.persistence.db2.Db2SchemaHelper;
import com.ixretia.persistence.mssql.MssqlSchemaHelper;
import com.ixretia.persistence.oracle.OracleSchemaHelper;
import com.ixretia.persistence.sybase.SybaseSchemaHelper;
import com.ixretia.persistence.tablemodel.Identity;

import org.junit.Test;

/**
 * The statements and type mappings of the schema helpers and drivers of the databases
 * whose servers can't run here: Oracle, DB2, SQL Server, Sybase.
 */
public class SchemaHelpersTest {

    /**
     * An Identity key makes each helper emit its own auto-numbering form, ownerFK yields
     * REFERENCES Owner, and the other fields cover the type mappings.
     */
    public static class Tag {
        public Identity tagPK;
        public String title;
        public boolean active;
        public long hits;
        public double weight;
        public byte level;
        public java.util.Date created;
        public long ownerFK;
    }

    /**
     * A plain long key, to show that without Identity no sequence is created.
     */
    public static class Plain {
        public long plainPK;
    }

    private static String create(DatabaseSchemaHelper helper, Class clazz) throws Exception {
        // Commands are joined with | and every run of whitespace becomes one space, so multi-line
        // trigger text compares as a single line.
        return String.join("|", helper.createCreateTableCommands(ClassParser.parse(clazz))).replaceAll("\\s+", " ");
    }

    private static String drop(DatabaseSchemaHelper helper, Class clazz) throws Exception {
        return String.join("|", helper.createDropTableCommands(ClassParser.parse(clazz)));
    }

    @Test
    public void oracleUsesSequenceAndTriggerForIdentity() throws Exception {
        DatabaseSchemaHelper oracle = new OracleSchemaHelper();
        // For the Identity key the Oracle helper adds the sequence seq_Tag and the trigger
        // inst_Tag, which fills tagPK from it when an insert leaves it null.
        assertEquals("CREATE TABLE Tag ( tagPK decimal(19) PRIMARY KEY , title VARCHAR2(512), active NUMBER(1),"
            + " hits NUMBER(20), weight FLOAT, level SMALLINT, created TIMESTAMP, ownerFK NUMBER(20) REFERENCES Owner )"
            + " |CREATE SEQUENCE seq_Tag NOMAXVALUE"
            + "|CREATE OR REPLACE TRIGGER inst_Tag BEFORE INSERT ON Tag FOR EACH ROW BEGIN IF :NEW.tagPK IS NULL THEN"
            + " SELECT seq_Tag.NEXTVAL INTO :NEW.tagPK FROM DUAL; END IF; END; ", create(oracle, Tag.class));
        // Dropping also drops the sequence; Plain has none, and its create is a single command.
        assertEquals("DROP TABLE Tag|DROP SEQUENCE seq_Tag", drop(oracle, Tag.class));
        assertEquals("DROP TABLE Plain", drop(oracle, Plain.class));
        assertEquals(1, oracle.createCreateTableCommands(ClassParser.parse(Plain.class)).length);
    }

    @Test
    public void mssqlUsesIdentityAndUpdateLockHint() throws Exception {
        DatabaseSchemaHelper mssql = new MssqlSchemaHelper();
        String sql = create(mssql, Tag.class);
        assertTrue(sql, sql.startsWith("CREATE TABLE Tag ( tagPK bigint IDENTITY(1,1) PRIMARY KEY , title VARCHAR("));
        assertTrue(sql, sql.contains(" weight DOUBLE PRECISION, level TINYINT, created DATETIME, "));
        // This helper takes a locking hint in place of SELECT ... FOR UPDATE.
        assertTrue(mssql.supportMsSqlHintForUpdate());
        assertFalse(mssql.supportsSelectForUpdate());
    }

    @Test
    public void db2AndSybaseTypes() throws Exception {
        String db2 = create(new Db2SchemaHelper(), Tag.class);
        assertTrue(db2, db2.startsWith("CREATE TABLE Tag ( tagPK bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY ,"
            + " title VARCHAR(255), active SMALLINT, hits BIGINT,"));
        assertTrue(db2, db2.contains(" level SMALLINT, created TIMESTAMP, ownerFK BIGINT REFERENCES Owner"));

        String sybase = create(new SybaseSchemaHelper(), Tag.class);
        assertTrue(sybase, sybase.startsWith("CREATE TABLE Tag ( tagPK numeric(19,0) IDENTITY PRIMARY KEY , title VARCHAR("));
        // The Sybase helper writes NULL after every column, the reference included.
        assertTrue(sybase, sybase.contains(" active TINYINT NULL, hits NUMERIC(20) NULL, weight DOUBLE PRECISION NULL, level SMALLINT NULL, created DATETIME NULL, "));
        assertTrue(sybase, sybase.endsWith(" REFERENCES Owner NULL ) "));
        assertFalse(((DatabaseSchemaHelper) new SybaseSchemaHelper()).supportsSelectForUpdate());
    }

    @Test
    public void driverWithoutItsJdbcClassFails() {
        ConfigurableDriver[] drivers = {
            new com.ixretia.database.oracle.Driver(), new com.ixretia.database.db2.Driver(),
            new com.ixretia.database.mssql.Driver(), new com.ixretia.database.mssql.OptaDriver(),
            new com.ixretia.database.sybase.Driver()};
        String[] classes = {"oracle.jdbc.driver.OracleDriver", "COM.ibm.db2.jdbc.net.DB2Driver",
            "com.microsoft.jdbc.sqlserver.SQLServerDriver", "com.inet.pool.PoolDriver", "com.sybase.jdbc2.jdbc.SybDriver"};
        for (int i = 0; i < drivers.length; i++) {
            try {
                // None of the JDBC classes is on the test class path, so each init must fail with
                // 12001 and name its class.
                drivers[i].init("localhost", 1, "db", "user", "secret");
                fail(classes[i] + " found");
            } catch (DatabaseCoreException e) {
                assertEquals(12001, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains(classes[i]));
            }
        }
    }
}
