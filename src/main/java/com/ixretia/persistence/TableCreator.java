package com.ixretia.persistence;

import com.idoox.debug.Category;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.Database;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.tablemodel.Column;
import com.ixretia.persistence.tablemodel.Table;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class provide methods for creating tables in database.
 */
public class TableCreator {

    private static Category log = Category.getCategory("com.ixretia.persistence.TableCreator");

	/**
	 * Null until parseClasses or setTables succeeds; createTables, createTableWithIndexes and
	 * dropTables need it set.
	 */
	private List tables = null;

	/**
	 * Creates ordered List of tables for class paramerers
	 * @param classes Class references that will be converted into tables
	 * @throws PersistenceException if class cannot be converted properly
	 * @see ClassParser#parse(java.lang.Class)
	 */
	public void parseClasses(Class[] classes) throws PersistenceException {
		// Cleared first so that a failing parse leaves no stale order behind.
		tables = null;
		Collection tablesForClasses = new HashSet();
		for (int i = 0; i < classes.length; i++) {
			tablesForClasses.add(ClassParser.parse(classes[i]));
		}
		tables = orderTables(tablesForClasses);
	}

	/**
	 * Sets tables that will then be created. Method orders
	 * <code>tables</code> during execution.
	 * @param tables Tables that will be ordered and create in database.
	 */
	public void setTables(Table[] tables) throws PersistenceException {
		List tblsCol = Arrays.asList(tables);
		// If ordering fails here, the previously set list stays in place.
		this.tables = orderTables(tblsCol);
	}

	/**
	 * Orders tables
	 * @param tables Tables to order
	 * @return Ordered List of tables
	 * @throws PersistenceException if problem occures
	 */
	private List orderTables(Collection tables) throws PersistenceException {
        // Duplicates must be rejected before the graph is built, because its case-insensitive name
        // map would otherwise let one table silently replace another.
        checkDuplicateNames(tables);
        checkNamesInTables(tables);
        return findTablesOrder(tables);
	}

    /**
     * Check if tables have unique names (case insensitive).
     * @param tables Tables to check
     * @throws PersistenceException When there is some duplicate
     * name
     */
    private void checkDuplicateNames(Collection tables) throws PersistenceException {
        // Case-insensitive, so "Orders" and "ORDERS" count as the same name.
        Set names = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        Iterator tblIter = tables.iterator();
        while (tblIter.hasNext()) {
            Table curTbl = (Table) tblIter.next();
            String curTblName = curTbl.getName();
            if (!names.add(curTblName)) throw new PersistenceException("Duplicate table name '" + curTblName + "'");
        }
    }

    /**
     * Checks if table and columns names are not any keyword in DB.
     * @param tables Tables to check
     * @throws PersistenceException When there is some name is keyword in DB
     */
    private void checkNamesInTables(Collection tables) throws PersistenceException {
        Iterator tblIter = tables.iterator();
        while (tblIter.hasNext()) {
            Table ctbl = (Table) tblIter.next();
            checkDbName(ctbl.getName());
            Iterator colIter = ctbl.columns().iterator();
            while (colIter.hasNext()) {
                Column ccol = (Column) colIter.next();
                checkDbName(ccol.getName());
            }
        }
    }

    /**
     * Checks if name is not keyword in DB.
     * @param name Name to check
     * @throws PersistenceException Name is keyword in DB
     */
    private void checkDbName(String name) throws PersistenceException {
        if (KeywordChecker.isKeyword(name)) {
            throw new PersistenceException("Name '" + name + "' is reserved word is some db");
        }
    }

    /**
     * Wraps a table for usage in graph
     */
    private static class TableWrapper {
        /** Set of tables on which this table references */
        Set referencedTables;
        /** Set of table that references this table */
        Set referencingTables;
        /** This table */
        Table thisTable;
        TableWrapper(Table thisTable) {
            this.thisTable = thisTable;
            referencedTables = new HashSet();
            referencingTables = new HashSet();
        }
        public String toString() {
            return thisTable + " ->" + referencedTables;
        }
    }

    /**
     * This method takes collection of tables ({@link Table}) and orders it.
     * Tables that does not reference any other tables will stand on first positions.
     * Tables that reference any table are after their referenced tables.
     * @param tables Collection of {@link Table} that should be ordered
     * @return List of orderes tables
     * @throws PersistenceException for general problem.
     * Problem could be described by inner {@link PersistenceException PersistnceException}
     * @throws PersistenceException If data are in circular relationship
     */
    private List findTablesOrder(Collection tables) throws PersistenceException {
        // This is a layered topological sort in which each pass emits the tables whose references
        // are all emitted already. Example: A; B references A; C references A and B. Pass 1 emits
        // A and frees B, pass 2 emits B and frees C, giving A, B, C. Order within one pass follows
        // HashSet iteration and is not fixed.
        List order = new ArrayList(tables.size());
        Set graphRoots = createGraph(tables);
        while (!graphRoots.isEmpty()) {
            Set newRoots = new HashSet();
            Iterator rootIter = graphRoots.iterator();
            while (rootIter.hasNext()) {
                TableWrapper curTbl = (TableWrapper) rootIter.next();
                Iterator refsIter = curTbl.referencingTables.iterator();
                while (refsIter.hasNext()) {
                    TableWrapper curRefTable = (TableWrapper) refsIter.next();
                    // The whole current layer is removed at once, and a table freed by two roots
                    // in one pass enters newRoots only once because it is a Set. This empties
                    // referencedTables, so a graph serves one ordering only.
                    curRefTable.referencedTables.removeAll(graphRoots);
                    if (curRefTable.referencedTables.isEmpty()) newRoots.add(curRefTable);
                }
                order.add(curTbl.thisTable);
            }
            graphRoots = newRoots;
        }
        // Tables on a cycle, including a table referencing itself, never lose their last reference
        // and are never emitted, so the count falls short. An empty collection yields an empty
        // list.
        if (order.size() != tables.size()) throw new PersistenceException("Tables contain circular references");
        return order;
    }

    /**
     * Creates graph of tables
     * @param tables Table that will be modeled to graph
     * @return Set of tables that forms root of graph.
     * @throws PersistenceException If some table refere to no exists table.
     */
    private Set createGraph(Collection tables) throws PersistenceException {
        // Foreign key targets are resolved case-insensitively against this collection only. A
        // target that exists only in the database is still reported as unknown.
        Map nameToTable = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Iterator tblIter = tables.iterator();
        while (tblIter.hasNext()) {
            Table curTbl = (Table) tblIter.next();
            nameToTable.put(curTbl.getName(), new TableWrapper(curTbl));
        }
        tblIter = nameToTable.values().iterator();
        while (tblIter.hasNext()) {
            TableWrapper curTbl = (TableWrapper) tblIter.next();
            List curTblCols = curTbl.thisTable.columns();
            for (int i = 0, limit = curTblCols.size(); i < limit; i++) {
                Column curCol = (Column) curTblCols.get(i);
                if (curCol.isForeignKey()) {
                    String refTableName = curCol.foreignKeyReferences();
                    TableWrapper refTable = (TableWrapper) nameToTable.get(refTableName);
                    if (refTable == null) throw new PersistenceException(curTbl.thisTable.getName() + " references unknown table " + refTableName);
                    // Both are Sets, so several foreign keys to the same table give one edge.
                    curTbl.referencedTables.add(refTable);
                    refTable.referencingTables.add(curTbl);
                }
            }
        }
        // Capacity is sized for the default 0.75 load factor so the set does not rehash; for 6
        // tables it is 9.
        Set result = new HashSet(tables.size() * 4 / 3 + 1);
        tblIter = nameToTable.values().iterator();
        while (tblIter.hasNext()) {
            TableWrapper curTbl = (TableWrapper) tblIter.next();
            if (curTbl.referencedTables.isEmpty()) result.add(curTbl);
        }
        return result;
    }

    /**
	 * Create tables from class parameters in this instance.
	 * Parameters coul be set by {@link #parseClasses(java.lang.Class[]) parseClasses}
	 * or {@link #setTables(Table[]) setTables}.
	 * @param database Database where table will be created.
	 * @throws SQLException
     * @throws DatabaseCoreException
     * @throws PersistenceException
	 */
	public void createTables(Database database) throws SQLException, PersistenceException, DatabaseCoreException{
        createTablesInternal(database);
	}

    /**
     * Creates tables from class parameters in this instance and reports those
     * which were really created.
     *
     * @return <code>Set</code> of names of tables actually craeted at this
     *         database.
     * @see #createTables(com.ixretia.database.Database)
     */
    private Set createTablesInternal(Database database) throws SQLException, PersistenceException, DatabaseCoreException {
        if (database == null) throw new NullPointerException("'database' must not be null");
	    ConnectionMonitor conn = null;
		Statement stmt = null;
		try {
			conn = database.getNoTxConnection();
			stmt = conn.createStatement();
			DatabaseSchemaHelper dbsh = DatabaseSchemaHelper.getInstance();
            Set createdTables = new HashSet(tables.size() * 4 / 3 + 1);
            for ( int i = 0, limit = tables.size(); i < limit; i++ ) {
				Table curTable = (Table)tables.get(i);
				// Tables already in the database are skipped and left out of the result, so no
				// indexes are added to them.
				if (!dbsh.existsTableInDb(curTable.getName(), conn)) {
					String[] sqlCreateTableCmds = dbsh.createCreateTableCommands(curTable);
                    // The loop ends after the last command, which marks the table as created, or
                    // through the break or throw below.
                    for (int commandIndex = 0; ; commandIndex++) {
                        if (commandIndex >= sqlCreateTableCmds.length) {
                            /*
                             * all commands succesfully executed.
                             */
        createdTables.add(curTable.getName());
                            break;
                        }
					    String sqlCreateTableCmd = sqlCreateTableCmds[commandIndex];
        log.debug(sqlCreateTableCmd);
                        try {
					    	stmt.execute(sqlCreateTableCmd);
                        } catch (SQLException sqle) {
                            // Only a failure of the first command is tolerated, and only when the
                            // table exists afterwards because another instance created it
                            // meanwhile. That table is not reported as created. A failure of a
                            // later command is rethrown, and the effects of earlier commands stay
                            // in place.
                            if (commandIndex == 0 && dbsh.existsTableInDb(curTable.getName(), conn)) {
                                /*
                                 * First command has failed. It is highly likely that it is caused by
                                 * creation by another running instance. In this case table should
                                 * exist.
                                 */
                                log.debug("Table created by another running instance.", sqle);
                                break;
                            } else {
                                /*
                                 * other errors.
                                 */
                                throw sqle;
                            }
                        }
                    }
                }
			}
            if (!createdTables.isEmpty()) {
                log.info("Tables created in database: " + createdTables);
            }
            return createdTables;
		} finally {
			// If obtaining the connection failed there is nothing to release. Otherwise the
			// statement is closed and the connection released even when a command throws.
			if (conn != null) {
				if (stmt != null)
					conn.close(stmt);
				database.releaseNoTxConnection(conn);
			}
		}
	}

	/**
	 * Creates tables and some indexes in database.
	 * Indexes are only created on tables that were
	 * actually created by this call.
	 * @param database Database where is needed create tables.
	 * @param indexes Collection of indexed
	 * @throws DatabaseCoreException
	 * @throws SQLException
	 * @throws PersistenceException
	 */
	public void createTableWithIndexes(Database database, PersistentFieldCollection[] indexes)
		   		throws SQLException, DatabaseCoreException, PersistenceException {
        // All indexes are validated before any table is created, so a bad index argument leaves
        // the database untouched.
        for (int i = 0; i < indexes.length; i++) {
            PersistentFieldCollection cindex = indexes[i];
            if (cindex == null) throw new NullPointerException("some index is null");
            if (cindex.isEmpty() || !cindex.fieldsFromOneClass()) throw new IllegalArgumentException("some index empty or field from more classes");
        }

        Set created = createTablesInternal(database);

        for (int i = 0; i < indexes.length; i++) {
            PersistentFieldCollection cindex = indexes[i];
            Class clazz = cindex.getClassOfFields();
            String tableName = ClassParser.getTableNameFor(clazz);
            // The set holds names as returned by Table.getName() and is case-sensitive, so the
            // name from ClassParser must match exactly. Tables that existed before, or were
            // created by another instance, get no index.
            if (!created.contains(tableName)) continue;
            createIndex(createIndexName(cindex), cindex, database);
        }
	}

    /**
     * Creates nice name for index
     * @param index Index that wants name
     * @return Name for index without access to database
     */
    private String createIndexName(PersistentFieldCollection index) {
        // Example: table "orders" with field "id" gives "ix_orders_id", 12 characters, which is
        // used as is. Longer names become "ix_", then at most 8 table-name characters, then the
        // absolute hash of the full name, cut to 18, which leaves 7 or more hash digits.
        final int maxIndexNameLength = 18;
        StringBuffer sb = new StringBuffer();
        sb.append("ix_");
        String tableName = ClassParser.getTableNameFor(index.getClassOfFields());
        sb.append(tableName);
        Iterator i = index.iterator();
        while (i.hasNext()) {
            PersistentField cpf = (PersistentField) i.next();
            sb.append('_');
            sb.append(cpf.name());
        }
        if (sb.length() <= maxIndexNameLength) return sb.toString();
        int maxTableNameIndex = Math.min(tableName.length(), 8);
        String rs = "ix_" + tableName.substring(0, maxTableNameIndex) + Math.abs(sb.toString().hashCode());
        return rs.substring(0, Math.min(rs.length(), maxIndexNameLength));
    }

    /**
	 * Creates index on fields. It checks if
	 * all values are from one class. Then executes
	 * command "CREATE INDEX name ON table(fields)".
	 * @throws PersistenceException Anything bad.
	 */
	private void createIndex(String indexName, PersistentFieldCollection fields, Database database)
	    throws PersistenceException {
        if (indexName == null) throw new NullPointerException("indexName is null");
        if (indexName.length() == 0) throw new IllegalArgumentException("indexName is empty");
        if (fields == null) throw new NullPointerException("fields must not be null");
        if (fields.isEmpty()) throw new IllegalArgumentException("fields is empty");
        if (!fields.fieldsFromOneClass()) throw new IllegalArgumentException("Must contain field from one class");
        try {
            ConnectionMonitor conn = null;
            Statement stmt = null;
            try {
                // Each index takes its own connection, separate from the one used for creating
                // tables.
                conn = database.getNoTxConnection();
                stmt = conn.createStatement();
                String tblName = ClassParser.getTableNameFor(fields.getClassOfFields());
                // The index name, table name and column list are concatenated into the statement
                // as they are.
                String sql = "CREATE INDEX " + indexName + " ON " + tblName + "(" + fields.toSqlList() + ")";
                log.debug(sql);
                stmt.execute(sql);
            } finally {
                if (conn != null) {
                    if (stmt != null) conn.close(stmt);
                    database.releaseNoTxConnection(conn);
                }
            }
        } catch (DatabaseCoreException e) {
            throw new PersistenceDbCoreException(e);
        } catch (SQLException e) {
            throw new PersistenceSqlException(e);
        }
	}

	/**
	 * Drop tables created by this object in database.
	 * @param database Database where tables should be dropped.
	 * @throws DatabaseCoreException Exception from database layer.
	 * @throws SQLException Exception from database.
	 * @throws PersistenceException General exception for persistence.
	 */
	public void dropTables(Database database)
	throws SQLException, DatabaseCoreException, PersistenceException {
	    if (database == null) throw new NullPointerException("'database' must not be null");
		ConnectionMonitor conn = null;
		Statement stmt = null;
		try {
			conn = database.getNoTxConnection();
			stmt = conn.createStatement();
			DatabaseSchemaHelper dbsh = DatabaseSchemaHelper.getInstance();
			// Runs in reverse creation order, so referencing tables are dropped before the tables
			// they reference.
			for (int i = tables.size() - 1; i >= 0; i--) {
				Table curTable = (Table)tables.get(i);
				String ctName = curTable.getName();
				// Every listed table that exists is dropped, whether or not this instance created
				// it.
				if (dbsh.existsTableInDb(ctName, conn)) {
					String[] sqlDropTableCmds = dbsh.createDropTableCommands(curTable);
					String sqlDropTableCmd = null;
					try {
						for (int j = 0; j < sqlDropTableCmds.length; j++) {
							sqlDropTableCmd = sqlDropTableCmds[j];
			    log.debug(sqlDropTableCmd);
						    stmt.execute(sqlDropTableCmd);
                        }
					} catch (SQLException sqle) {
						// The failing command is logged with its text, and the remaining commands
						// for this table are skipped. The other tables are still dropped.
						log.error(
						    "Cannot drop " + ctName
						    + ". Error while executing DDL: " + sqlDropTableCmd, sqle);
					}
				}
			}

		} finally {
			if (conn != null) {
				if (stmt != null)
					conn.close(stmt);
				database.releaseNoTxConnection(conn);
			}
		}
	}


}
