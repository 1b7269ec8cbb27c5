package com.ixretia.persistence.sybase;

import com.ixretia.persistence.DatabaseSchemaHelper;
import com.ixretia.persistence.tablemodel.Column;
import com.ixretia.persistence.tablemodel.Identity;

import java.util.Date;

/**
 * Helper for creating the database schema expressions for the sql scripts.
 */
public class SybaseSchemaHelper extends DatabaseSchemaHelper {
    
    
    /**
     * Returns type expression for boolean value.
     *
     * @return type expression for boolean value
     */
    protected String getSqlForBoolean() {
        return "TINYINT";
    }
    
    /**
     * Returns type expression for byte value.
     *
     * @return type expression for byte value
     */
    protected String getSqlForByte() {
        return "SMALLINT";
    }
    
    /**
     * Returns type expression for double value.
     *
     * @return type expression for double value
     */
    protected String getSqlForDouble() {
        return "DOUBLE PRECISION";
    }
    
    /**
     * Returns type expression for long value.
     *
     * @return type expression for long value
     */
    protected String getSqlForLong() {
        return "NUMERIC(20)";
    }
    
    /**
     * Returns type expression for other types.
     *
     * @return type expression for other types
     */
    protected String getSqlForOtherTypes() {
        return "IMAGE";
    }
    
    /**
     * Adds nonprimitive type mappings to the mapper.
     */
    protected void registerNonPrimitiveTypes() {
        // Dates map to DATETIME. Identity is a marker type for a column whose value the server
        // generates, mapped to an IDENTITY numeric column.
        registerTypeMapping(Date.class,
                "DATETIME");
        
        // identity value (generated column value)
        registerTypeMapping(
                Identity.class,
                "numeric(19,0) IDENTITY");
    }
    
    
    /**
     * Returns whether to use SELECT ... FOR UPDATE statement.
     * true if is to add SELECT ... FOR UPDATE statement
     *
     * @return whether to use SELECT ... FOR UPDATE statement
     */
    protected boolean supportsSelectForUpdate() {
        // False means no SELECT ... FOR UPDATE statements are generated for this schema.
        return false;
    }
    
    /**
     * Method appends NULL if not primary key.
     *
     */
    protected String createColumnExpression(Column column, boolean hasComposedPK) {
        // Primary key columns keep the base expression; every other column gets an explicit NULL
        // so it accepts nulls rather than relying on the server's default nullability.
        String origColExpr = super.createColumnExpression(column, hasComposedPK);
        if (column.isPrimaryKey()) {
            return origColExpr;
        }
        else {
            return origColExpr + " NULL";
        }
    }
    
}
