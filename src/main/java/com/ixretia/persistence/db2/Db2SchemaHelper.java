/*
 * Supplies DB2 answers to the DatabaseSchemaHelper hooks. These are SMALLINT for byte and boolean,
 * BLOB(1G) for other types, a string length of 255 and upper-cased table names for searches. It
 * also adds an identity column type for Identity fields.
 */
package com.ixretia.persistence.db2;

import com.ixretia.persistence.DatabaseSchemaHelper;
import com.ixretia.persistence.tablemodel.Identity;

public class Db2SchemaHelper extends DatabaseSchemaHelper {

    protected String getSqlForByte() {
        return "SMALLINT";
    }

    protected String getSqlForBoolean() {
        return "SMALLINT";
    }

    protected int getUsedStringLength() {
        return 255;
    }

    protected String getSqlForOtherTypes() {
        return "BLOB(1G)";
    }

    protected String processSearchTableName(String originalName) {
        return originalName.toUpperCase();
    }

    protected void registerNonPrimitiveTypes() {
        // Keeps the inherited mappings and adds Identity on top of them.
        super.registerNonPrimitiveTypes();
        registerTypeMapping(Identity.class, "bigint GENERATED ALWAYS AS IDENTITY");
    }
}
