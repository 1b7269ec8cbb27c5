package com.ixretia.persistence.tablemodel;

/**
 * Information about column of table.
 */
public class Column {

    /** Name of colum. */
    protected String columnName;
    
    /** Java type of column. */
    protected Class javaType;

    /** It is primary key. */
    protected boolean isPK;
    
    /** It is foreign key. */
    protected boolean isFK;
    
    /** It references to table. */
    protected String fkReferences;


    /**
     * Creates instance of column.
     *
     * @param name column name
     * @param type java type for values in column
     */
    public Column(String name, Class type) {
        // The type is checked first. setColumnName then derives the key flags from the name, so
        // they are always set once the constructor returns.
        privSetJavaType(type);
        setColumnName(name);
    }
    
    private void privSetJavaType(Class type) {
        if(type == null) {
            throw new NullPointerException("'type' must not be null");
        }
        
        this.javaType = type;
    }

    private void setColumnName(String name) {
        if (name == null || name.length() == 0) {
            // An empty name is reported with the same NullPointerException as a null one.
            throw new NullPointerException("'name' must nost be null or empty");
        }
        columnName = name;
        detectPkAndFk();
    }

    protected void detectPkAndFk() {
        // The suffix match is case-sensitive: "orderPK" is a primary key, but "orderpk" is not.
        isPK = columnName.endsWith("PK");
        if (columnName.endsWith("FK")) {
            isFK = true;
            // This drops the two-letter suffix and capitalises the first letter. For example,
            // "customerFK" gives "Customer".
            fkReferences = columnName.substring(0, 1).toUpperCase() + columnName.substring(1, columnName.length() - 2);
        }
        else {
            isFK = false;
            fkReferences = null;
        }
    }

    /**
     * Returns name of column.
     *
     * @return name of column
     */
    public String getName() {
        return columnName;
    }
    
    /**
     * Returns java type of column.
     *
     * @return java type of column
     */
    public Class getJavaType() {
        return javaType;
    }


    /**
     * Returns true if it is primary key.
     * True if it is primary key.
     *
     * @return true if it is primary key
     */
    public boolean isPrimaryKey() {
        return isPK;
    }
    
    public boolean isForeignKey() {
        return isFK;
    }
    
    public String foreignKeyReferences() {
        return fkReferences;
    }

    /**
     * String representation of column information.
     *
     * @return string representation
     */
    public String toString() {
        return "Column " + columnName + " " + javaType;
    }
}
