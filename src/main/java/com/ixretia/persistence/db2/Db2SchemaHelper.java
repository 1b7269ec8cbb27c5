package com.ixretia.persistence.db2;

import com.ixretia.persistence.DatabaseSchemaHelper;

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

    static Class identityClass;
    protected void registerNonPrimitiveTypes() {
        super.registerNonPrimitiveTypes();
        registerTypeMapping((identityClass==null)?(identityClass=loadClass("com.ixretia.persistence.tablemodel.Identity")):identityClass, "bigint GENERATED ALWAYS AS IDENTITY");
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
