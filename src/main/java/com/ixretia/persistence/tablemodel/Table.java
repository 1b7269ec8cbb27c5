package com.ixretia.persistence.tablemodel;

import com.ixretia.persistence.PersistenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table information.
 */
public class Table {

    /** Name of table. */
    private String name = null;
    
    /** Internal list of all columns. */
    private List columns = new ArrayList();
    
    /** Unmodifiable list of columns. */
    private List unmodifiableColumns = Collections.unmodifiableList(columns);
    
    /** Map from column name to Column info. */
    private Map nameToColumn = new HashMap();

    /** List of primary key columns. */
    private List primaryKey = new ArrayList();

    /**
     * Creates instance of table information.
     */
    public Table() {}
    
    /** 
     * Sets name of table.
     *
     * @param name name of table
     */
    public void setName(String name) {
        // The name stays null until this is called, so toString and the duplicate-column message
        // can show "null".
        if (name == null || name.length() == 0) {
            throw new NullPointerException("'name' must not be null or empty");
        }
        this.name = name;
    }
    
    /**
     * Gets name of table.
     *
     * @return name of table
     */
    public String getName() {
        return name;
    }

    /**
     * Gets simple primary key if exists.
     *
     * @return simple primary key or null 
     */
    public Column getSimplePrimaryKey() {
        // Returns null both when there is no key and when the key is composed. Use hasPrimaryKey
        // and hasComposedPrimaryKey to tell these cases apart.
        if (primaryKey.size() == 1) {
            return (Column)primaryKey.get(0);
        }
        return null;
    }
    
    /**
     * Gets true when table has primary key.
     *
     * @return true when table has primary key.
     */
    public boolean hasPrimaryKey() {
        return !primaryKey.isEmpty();
    }

    /**
     * Returns true if composed primary key.
     *
     * @return true if composed primary key
     */
    public boolean hasComposedPrimaryKey() {
        return primaryKey.size() > 1;
    }

    /**
     * Gets primary key.
     *
     * @return primary key
     */
    public List getPrimaryKey() {
        // Each call returns a new read-only view over the live list, so later addColumn calls show
        // through it.
        return Collections.unmodifiableList(primaryKey);
    }

    /**
     * Adds information about column.
     *
     * @param col information about column
     */
    public void addColumn(Column col) throws PersistenceException {
        // The duplicate check runs before anything is added, so the column list, the primary key
        // list and the name map never disagree. A null column fails here with
        // NullPointerException.
        if (hasColumn(col.getName())) {
            throw new PersistenceException(col.getName() + " already in this table " + name);
        }
        if (col.isPrimaryKey()) {
            // Primary key columns are kept in the order they are added, which is the order of a
            // composed key.
            primaryKey.add(col);
        }
        columns.add(col);
        nameToColumn.put(col.getName(), col);
    }

    /**
     * Returns true if table contains column of given name.
     * True if contains.
     *
     * @param name name of column
     * @return true if table contains column of given name
     */
    public boolean hasColumn(String name) {
        return nameToColumn.containsKey(name);
    }
    
    /**
     * Gets information about column of given name.
     *
     * @param name name of column
     * @return information about column
     */
    public Column getColumn(String name) {
        return (Column)nameToColumn.get(name);
    }
    
    /**
     * Returns unmodifiable list of columns.
     *
     * @return list of columns
     */
    public List columns() {
        // A single read-only view is made at construction. It reflects later additions, but
        // callers cannot modify it.
        return unmodifiableColumns;
    }

    /**
     * Returns string representation of table information.
     *
     * @return string representation
     */
    public String toString() {
        return "Table " + name + " " + columns;
    }
}
