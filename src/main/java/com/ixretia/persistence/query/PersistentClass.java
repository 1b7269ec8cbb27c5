/*
 * Hands out one shared PersistentClass per Java class from a static cache, and within each one a
 * cached PersistentField per public field name, built by reflection on first request. Table naming
 * is delegated to ClassParser.
 */
package com.ixretia.persistence.query;

import com.ixretia.persistence.ClassParser;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Use this class to get instances of PersistentField for queries.
 */
public final class PersistentClass {
    /**
     * Guarded by the synchronized getInstance, the only method here that reads or writes it.
     */
    private static Map classToInstance = new HashMap();

    /**
     * A null class misses in the map and then fails in the constructor, so null is never cached.
     */
    public static synchronized PersistentClass getInstance(Class forClass) {
        PersistentClass instance = (PersistentClass) classToInstance.get(forClass);
        if (instance == null) {
            instance = new PersistentClass(forClass);
            classToInstance.put(forClass, instance);
        }
        return instance;
    }

    private PersistentClass(Class thisClass) {
        super();
        if (thisClass == null) {
            throw new NullPointerException("thisClass must not be null");
        }

        this.thisClass = thisClass;
        this.fields = new HashMap();
    }

    public String getName() {
        return ClassParser.getTableNameFor(thisClass);
    }

    private Class thisClass;
    private Map fields;

    /**
     * Class.getField finds only public fields, including inherited ones; a missing name becomes an
     * IllegalArgumentException, and a field rejected by the PersistentField constructor throws
     * before anything is cached.
     */
    public PersistentField field(String fieldName) {
        PersistentField pf = (PersistentField) fields.get(fieldName);

        if (pf == null) {
            Field jf;
            try {
                jf = thisClass.getField(fieldName);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("Cannot find field " + fieldName + ": " + e.getMessage());
            }

            pf = new PersistentField(jf, thisClass);

            fields.put(fieldName, pf);
        }

        return pf;
    }
}
