package com.ixretia.persistence.query;

import java.lang.reflect.Field;

/**
 * Interface for field filtering. For example, when reading a whole resultset,
 * we do not want to read some specific fields. This interface provides filtering fields
 *
 */
public interface PersistentFieldFilter {
	/**
	 * @return true if the field should be kept
	 */
	boolean checkField(PersistentField persField);
	/**
	 * Each implementation routes all three overloads to one collection, so they agree for the same
	 * field.
	 */
	boolean checkField(Field f);
	boolean checkField(Class clazz, String memberName);

}
