package com.ixretia.persistence;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provide methods for mapping one line of sql result to instance of java class.
 * Before conversing data from several lines of sql resilt you need to call method
 * {@link #prepareUnpack(java.sql.ResultSet, java.lang.Class, java.lang.ClassLoader) prepareUnpack} for get instance
 * of {@link SqlToJavaMapper.UnpackData} pass to method {@link #unpack(java.sql.ResultSet, SqlToJavaMapper.UnpackData) unpack} for
 * create instance of java class.
 */
class SqlToJavaMapper {
	
	/**
	 * Only static methods are offered, so the class is never instantiated.
	 */
	private SqlToJavaMapper() {}


	/**
	 * This class serves for provide majority of information needed for
	 * mapping from sql result to java class instance. It is set in method
	 * {@link #prepareUnpack(java.sql.ResultSet, java.lang.Class, java.lang.ClassLoader) prepareUnpack}
	 * and passed to method {@link #unpack(java.sql.ResultSet, SqlToJavaMapper.UnpackData) unpack}.
	 */
	static public class UnpackData {
		/** Class of resulted instance. */
		private Class theClass;

		/** Number of columns. */
		private int columnCount;

		/**
		 * Field SQL types.
		 */
		private int[] sqlColumnTypes;
        
        /**
         * Fields of the object were stored in sql.
         */
        private Field[] fields;

        /** ColumnSetter[columnCount] */
        private FieldSetterManager.FieldSetter[] columnSetters;

		/**
		 * Returns string representation of this instance.
		 * @return String representation of this instance.
		 */
		public String toString() {
			return "UnpackData theClass=" + theClass + ", columnCount=" + columnCount
				+ ", fields=" + Arrays.asList(fields)
                + ", columnSetter=" + Arrays.asList(columnSetters);
		}
	}

	/**
	 * This method checks if all fields of <b>clazz</b> and in result of sql query is
	 * possible translate to one line result and prepare everything for this
	 * conversion.
	 * @param result Searched sql result that will be converted into java class instance.
	 * @param clazz Class of instance will be returned at next method {@link #unpack(java.sql.ResultSet, SqlToJavaMapper.UnpackData) unpack}.
	 * @param loader is a class loader used for obtaining the default setter. It is optinal
	 *        Can be <code>null</code>.
	 * @return Instance of {@link SqlToJavaMapper.UnpackData UnpackData} containing
	 * information for next conversion.
	 * @throws PersistenceException
	 */
	static public UnpackData prepareUnpack(ResultSet result, Class clazz, ClassLoader loader)
		throws PersistenceException {
		try {
			// This NullPointerException is not caught below, so it reaches the caller unwrapped,
			// unlike SQL errors, which become PersistenceSqlException.
			if (result == null || clazz == null)
				throw new NullPointerException("Some param is null");
			ResultSetMetaData metaData = result.getMetaData();

			//check all fields from sql query is in java class
			check(metaData, clazz);

			UnpackData unpackData = new UnpackData();
			unpackData.theClass = clazz;

			// The arrays are 0-based while JDBC columns are 1-based, so entry i-1 describes column
			// i.
			int colCount = unpackData.columnCount = metaData.getColumnCount();
			unpackData.sqlColumnTypes = new int[colCount];
			unpackData.fields = new Field[colCount];
            unpackData.columnSetters = new FieldSetterManager.FieldSetter[colCount];

			Map classFields = getFieldMap(clazz);
            DatabaseSchemaHelper dbSchmHlp = DatabaseSchemaHelper.getInstance();

			for (int i = 1; i <= colCount; i++) {
				String colName = metaData.getColumnName(i);
				Field theField = (Field)classFields.get(colName);
				int theSqlType = metaData.getColumnType(i);
                // The setter is chosen by the pair of Java field type and SQL column type. When
                // none is registered, the default setter is used, taken from the given loader if
                // one is supplied.
                FieldSetterManager.FieldSetter theSetter = dbSchmHlp.findSetter(theField.getType(), new Integer(theSqlType));
                if (theSetter == null) {
                    if (loader == null) theSetter = dbSchmHlp.getDefaultSetter(); else theSetter = dbSchmHlp.getDefaultSetter(loader);
                }
                int index = i -1;
				unpackData.sqlColumnTypes[index] = theSqlType;
				unpackData.fields[index] = theField;
                unpackData.columnSetters[index] = theSetter;
			}

			return unpackData;
		} catch (SQLException e) {
			throw new PersistenceSqlException(e);
		}
	}

	/**
	 * This method ensure translation from one line of sql result to new instance of java class.
	 * @param result Sql Result converted to java class instance.
	 * @param unpackData Instance of {@link SqlToJavaMapper.UnpackData UnpackData} for
	 * provide needed information for conversion.
	 * @return New instance of the class given in <b>unpackData</b>
	 * @throws PersistenceException This is general superclass of all possible exceptions
	 * generating from errors while query is executing. See subclasses for more information.
	 */
	static public Object unpack(ResultSet result, UnpackData unpackData)
		throws PersistenceException {
		try {
			// Needs an accessible no-argument constructor; an abstract class or interface ends in
			// the InstantiationException below.
			Object newInstance = unpackData.theClass.newInstance();
						
            // The same UnpackData may be reused for every row, but only for result sets with the
            // same column layout as the one given to prepareUnpack.
            for (int i  = 0; i < unpackData.columnCount; i++) {
                FieldSetterManager.FieldSetter theSetter = unpackData.columnSetters[i];
                Field theField = unpackData.fields[i];
                int theSqlType = unpackData.sqlColumnTypes[i];
                try {
                    theSetter.setField(theField, newInstance, result, i + 1, theSqlType);
                } catch(IllegalAccessException iae) {
                    // Setter failures name the field. The outer IllegalAccessException catch only
                    // covers the constructor call.
                    throw new PersistenceException("IllegalAccess to " + theField, iae);
                } catch(IllegalArgumentException iae) {
                    throw new PersistenceException("IllegalArgument when setting " + theField, iae);
                }
            }

			return newInstance;
		} catch (InstantiationException e) {
			throw new PersistenceException("Cannot create an instance of " + unpackData.theClass, e);
		} catch (IllegalAccessException e) {
			throw new PersistenceException("Illegal access: " + e.getMessage(), e);
		} catch (SQLException e) {
			throw new PersistenceSqlException(e);
		}
	}

	/**
	 * Returns Map with names of fields in key and
	 * Field instance as value.
	 * @param clazz Class with fields
	 * @return Map with names of fields in key and
	 * Field instance as value.
	 */
	static private Map getFieldMap(Class clazz) {
		// Case-insensitive keys let column "USER_ID" match field "user_id". Only public fields,
		// including inherited ones, are mapped. If two differ only in case, only one of them is
		// kept.
		Map fields = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		Field[] fieldsArray = clazz.getFields();
		for (int i = 0; i < fieldsArray.length; i++) {
			Field cf = fieldsArray[i];
			fields.put(cf.getName(), cf);
		}
		return fields;
	}

	/**
	 * Check if names of all table columns in <b>resMetaData</b> are names of
	 * fields in <b>clazz</b>.
	 * @param resMetaData Meta data to check.
	 * @param clazz Class instance of which it will be create from meta data.
	 * @throws SQLException If cannot get column name.
	 * @throws PersistenceException If no field for sql column name
	 */
	static private void check(ResultSetMetaData resMetaData, Class clazz)
	throws SQLException, PersistenceException {
		Map fields = getFieldMap(clazz);
		int colCount = resMetaData.getColumnCount();
		for (int i = 1; i <= colCount; i++) {
			String name = resMetaData.getColumnName(i);
			// The first column without a matching field aborts the check and is named in the
			// message.
			Field field = (Field)fields.get(name);
			if (field == null)
				throw new PersistenceException("Field '" + name + "' not in class");
		}

	}

}
