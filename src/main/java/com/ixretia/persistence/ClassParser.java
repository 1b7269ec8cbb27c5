/*
 * Maps a Java class onto a table model by reflection. The table name is the class's simple name
 * taken from its binary name, and each public, non-static, non-transient field becomes a column
 * with the field's name and declared type. parse first checks that the class is public and has a
 * public no-argument constructor, then builds the Table and rejects it if no column was produced.
 * getPersistentFields applies the same field filter but returns the Field objects and does no
 * class checks.
 */
package com.ixretia.persistence;

import com.ixretia.persistence.tablemodel.Column;
import com.ixretia.persistence.tablemodel.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
* Get table name from class and parse class into table
*/
public final class ClassParser {

    /** private no instances */
    private ClassParser() {
    }

    public static String getTableNameFor(Class clazz) {
        String clazzName = clazz.getName();
        // Example: com.x.Outer$Inner has its last '.' at index 5 and its '$' at 11, so the name is
        // Inner; with neither separator both indexes are -1 and the whole name is kept.
        int from = Math.max(clazzName.lastIndexOf('.'), clazzName.lastIndexOf('$'));
        return clazzName.substring(from + 1);    // skip separator, if not found, will be 0
    }

    /**
     * Returns the public fields that can be persistent; not the same result as parse(Class).
     */
    public static List getPersistentFields(Class clazz) {
        // getFields returns only public fields, including those inherited from superclasses and
        // interfaces; interface constants are found here but then dropped as static.
        Field[] fields = clazz.getFields();
        List nonTransient = new ArrayList(fields.length);
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (canBePersistentField(field)) {
                nonTransient.add(field);
            }
        }
        return nonTransient;
    }

    public static boolean canBePersistentField(Field field) {
        int fieldModifiers = field.getModifiers();
        // Final fields are not excluded; only the transient and static modifiers decide.
        return (!Modifier.isTransient(fieldModifiers)) && (!Modifier.isStatic(fieldModifiers));
    }

    /**
     * Parse class and create table object
     *
     * @return parsed table
     */
    static Table parse(Class clazz) throws PersistenceException {
        checkClassRequirement(clazz);

        Table table = new Table();
        String tableName = getTableNameFor(clazz);
        table.setName(tableName);

        Field[] fields = clazz.getFields();

        for (int i = 0; i < fields.length; i++) {
            Column newCol = processField(fields[i]);
            if (newCol != null) {
                table.addColumn(newCol);
            }
        }

        // Checked after the loop, so a class whose public fields are all static or transient fails
        // here rather than yielding an empty table.
        if (table.columns().size() == 0) {
            throw new PersistenceException(clazz.getName() + " has no public non-transient fields");
        }

        return table;
    }

    private static Column processField(Field field) {
        if (!canBePersistentField(field)) {
            return null;
        }

        String name = field.getName();
        Class type = field.getType();

        return new Column(name, type);
    }

    /**
     * Class must be public and have at least one parameterless constructor (otherwise throws exception)
     */
    private static void checkClassRequirement(Class clazz) throws PersistenceException {
        if (!Modifier.isPublic(clazz.getModifiers())) {
            throw new PersistenceException(clazz.getName() + " is not public");
        }
        // getConstructors lists only public constructors, so a private no-argument one does not
        // count. A public class with no declared constructor still passes through its implicit
        // public one, while a non-static inner class fails because its constructors take the
        // enclosing instance.
        Constructor[] constructors = clazz.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            if (constructors[i].getParameterTypes().length == 0) {
                return;
            }
        }
        throw new PersistenceException(clazz.getName() + " has no public parameterless constructor");
    }

}
