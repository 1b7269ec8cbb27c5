/*
 * Connects JDBC result-set columns and prepared-statement parameters to Java object fields through
 * reflection, using one FieldSetter per Java type or SQL type. A FieldSetterManager keeps three
 * registries: by field class, by java.sql.Types code, and by the pair of both. findSetter searches
 * them from the most specific to the least specific. A static initializer builds
 * DEFAULT_FIELD_SETTER_MANAGER from the primitive, wrapper, Date and String setters and then locks
 * it against further registration. The BINARY and BLOB setters store any object in Java serialized
 * form, and their loader-aware subclasses resolve the stored classes through a supplied
 * ClassLoader.
 */
package com.ixretia.persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances start with empty registries, and register calls fill them. Registries are only shared
 * when createUnmodifiableInstance hands them to a view.
 */
public class FieldSetterManager
{
	/**
	 * Composite key of field class and JDBC type code for byJavaAndSqlMap. equals and hashCode
	 * compare by value, so the key findSetter builds fresh matches the key stored at registration.
	 */
	private static class JavaAndSqlKey
	{
		Class javaType;
		int sqlType;
		
		JavaAndSqlKey(Class javaType, int sqlType)
		{
			this.javaType = javaType;
			this.sqlType = sqlType;
		}

		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof JavaAndSqlKey)) return false;

			final JavaAndSqlKey javaAndSqlKey = (JavaAndSqlKey) o;

			if (sqlType != javaAndSqlKey.sqlType) return false;
			// Null-safe comparison, so two keys with a null class and the same sqlType are equal.
			if (javaType != null ? !javaType.equals(javaAndSqlKey.javaType) : javaAndSqlKey.javaType != null) return false;

			return true;
		}

		public int hashCode()
		{
			int result;
			// With a null javaType the hash is 29 * 0 + sqlType, so sqlType 4 gives 4. Equal keys
			// always hash alike because both methods use the same two fields.
			result = (javaType != null ? javaType.hashCode() : 0);
			result = 29 * result + sqlType;
			return result;
		}
	}

	/** Map<java.lang.Class, ByJavaFieldSetter> */
	private Map byJavaMap = new HashMap();
	
	/** Map<java.lang.Integer, BySqlFieldSetter> */
	private Map bySqlMap = new HashMap();
	
	/** Map<JavaAndSqlKey, ByJavaAndSqlFieldSetter> */
	private Map byJavaAndSqlMap = new HashMap();

	/**
	 * The returned view shares the three maps of fsm rather than copying them, so anything later
	 * registered through fsm shows up in the view. Only the register overloads are overridden, so
	 * findSetter works as usual.
	 */
	static FieldSetterManager createUnmodifiableInstance(final FieldSetterManager fsm)
	{
		FieldSetterManager unmodFsm = new FieldSetterManager()
		{
			public void register(ByJavaFieldSetter fieldSetter) { throw new UnsupportedOperationException("This FieldSetterManager is unmofiable"); }

			public void register(BySqlFieldSetter fieldSetter) { throw new UnsupportedOperationException("This FieldSetterManager is unmofiable"); }

			public void register(ByJavaAndSqlFieldSetter fieldSetter) { throw new UnsupportedOperationException("This FieldSetterManager is unmofiable"); }
		};

		// Replaces the empty maps that the anonymous subclass's field initializers created during
		// construction.
		unmodFsm.byJavaMap = fsm.byJavaMap;
		unmodFsm.bySqlMap = fsm.bySqlMap;
		unmodFsm.byJavaAndSqlMap = fsm.byJavaAndSqlMap;
		
		return unmodFsm;
	}
	
	public void register(ByJavaFieldSetter fieldSetter)
	{
		// Keyed by forFieldType(). A second setter for the same class replaces the first, as
		// HashMap.put does.
		byJavaMap.put(fieldSetter.forFieldType(), fieldSetter);
	}

	public void register(BySqlFieldSetter fieldSetter)
	{
		// Boxed so that the key equals the Integer that findSetter later passes to bySqlMap.get.
		Integer key = new Integer(fieldSetter.forSqlType());
		bySqlMap.put(key, fieldSetter);
	}

	/**
	 * A ByJavaAndSqlFieldSetter is also a ByJavaFieldSetter and a BySqlFieldSetter. When the
	 * argument's static type is ByJavaAndSqlFieldSetter, overload resolution picks this most
	 * specific method, so the setter lands only in byJavaAndSqlMap.
	 */
	public void register(ByJavaAndSqlFieldSetter fieldSetter)
	{
		JavaAndSqlKey key = new JavaAndSqlKey(fieldSetter.forFieldType(), fieldSetter.forSqlType());
		byJavaAndSqlMap.put(key, fieldSetter);
	}

	/**
	 * If found more than one FieldSetter, then ByJavaAndSql > BySql > ByJava
	 */
	public FieldSetter findSetter(Class javaType, Integer sqlType)
	{
		FieldSetter res;

		// The first hit wins, and a null argument skips every step that needs it. In the default
		// manager, a Date field with sqlType TIMESTAMP finds no pair entry and no SQL entry, so
		// DateFieldSetter comes from byJavaMap.
		if (javaType != null && sqlType != null)
		{
			JavaAndSqlKey searchKey = new JavaAndSqlKey(javaType, sqlType.intValue());
			res = (FieldSetter) byJavaAndSqlMap.get(searchKey);
			if (res != null) return res;
		}

		if (sqlType != null)
		{
			res = (FieldSetter) bySqlMap.get(sqlType);
			if (res != null) return res;
		}

		if (javaType != null)
		{
			res = (FieldSetter) byJavaMap.get(javaType);
			if (res != null) return res;
		}

		// Reached when no registry matches, so callers must handle a null setter.
		return null;
	}

	// public constants

	public static final FieldSetter OBJECT_FIELD_SETTER = new DefaultFieldSetter();
	/**
	 * The BLOB and BINARY setters are public constants but are not registered in the default
	 * manager, so its findSetter never returns them. Being declared before the static block, they
	 * are initialized first.
	 */
	public static final BySqlFieldSetter BLOB_FIELD_SETTER = new BlobFieldSetter();
	public static final BySqlFieldSetter BINARY_FIELD_SETTER = new BinaryFieldSetter();
	/**
	 * Assigned exactly once, in the static block below.
	 */
	public static final FieldSetterManager DEFAULT_FIELD_SETTER_MANAGER;

	static
	{
		// Every setter registered here is a ByJavaFieldSetter for a distinct class, so the default
		// manager's SQL and pair registries stay empty.
		FieldSetterManager modFsm = new FieldSetterManager();

		modFsm.register(new PrimBooleanFieldSetter());
		modFsm.register(new BooleanFieldSetter());
		modFsm.register(new PrimCharFieldSetter());
		modFsm.register(new CharacterFieldSetter());
		modFsm.register(new PrimByteFieldSetter());
		modFsm.register(new ByteFieldSetter());
		modFsm.register(new PrimShortFieldSetter());
		modFsm.register(new ShortFieldSetter());
		modFsm.register(new PrimIntFieldSetter());
		modFsm.register(new IntegerFieldSetter());
		modFsm.register(new PrimLongFieldSetter());
		modFsm.register(new LongFieldSetter());
		modFsm.register(new PrimFloatFieldSetter());
		modFsm.register(new FloatFieldSetter());
		modFsm.register(new PrimDoubleFieldSetter());
		modFsm.register(new DoubleFieldSetter());
		modFsm.register(new DateFieldSetter());
		modFsm.register(new StringFieldSetter());

		// The mutable instance stays reachable only through this view, so the default registry
		// cannot change after this line.
		DEFAULT_FIELD_SETTER_MANAGER = createUnmodifiableInstance(modFsm);
	}

	// inner classes

	public interface FieldSetter
	{
		/**
		 * Reads column colIndex of the current row of source and stores it in field on instance.
		 * None of the shown implementations use sqlType except to pass it along.
		 */
		void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException;

		/**
		 * Reads fromField from source and binds it as parameter colIndex. The wrapper-type setters
		 * bind SQL NULL when the field holds null.
		 */
		void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException, PersistenceException;
	}

	public interface ByJavaFieldSetter extends FieldSetter
	{
		/**
		 * The class used as this setter's key in byJavaMap.
		 */
		Class forFieldType();
	}

	public interface BySqlFieldSetter extends FieldSetter
	{
		/**
		 * The java.sql.Types code used as this setter's key in bySqlMap.
		 */
		int forSqlType();
	}

	static class PrimBooleanFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return boolean.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			// JDBC getBoolean returns false for SQL NULL, so a NULL column leaves the primitive
			// field false instead of failing.
			boolean booleanVal = source.getBoolean(colIndex);
			field.setBoolean(instance, booleanVal);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws SQLException, IllegalAccessException
		{
			boolean booleanVal = fromField.getBoolean(source);
			pstmt.setBoolean(colIndex, booleanVal);
		}
	}

	static class BooleanFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Boolean.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			// wasNull is only meaningful after the get call, and getBoolean has already turned
			// NULL into false. The call order therefore matters, and the same pattern recurs in
			// every wrapper setter below.
			boolean boolVal = source.getBoolean(colIndex);
			if (source.wasNull())
			{
				field.set(instance, null);
			}
			else
			{
				field.set(instance, boolVal ? Boolean.TRUE : Boolean.FALSE);
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			Boolean boolObj = (Boolean) fromField.get(source);
			if (boolObj == null)
			{
				// A null wrapper is bound as SQL NULL typed BIT.
				pstmt.setNull(colIndex, Types.BIT);
			}
			else
			{
				pstmt.setBoolean(colIndex, boolObj.booleanValue());
			}
		}
	}

	static class PrimCharFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return char.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException
		{
			String strVal = source.getString(colIndex);
			// A primitive char cannot hold null, so a NULL column is treated as an error rather
			// than given a default.
			if (strVal == null) throw new PersistenceException("Value of primitive char field was null in DB");
			// Exactly one character is accepted; a value of "ab" raises a PersistenceException
			// that names the field.
			if (strVal.length() != 1) throw new PersistenceException("Value to field " + field + " must be 1 char; was=" + strVal);
			field.setChar(instance, strVal.charAt(0));
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException
		{
			char charVal = fromField.getChar(source);
			// Stored as a one-character string, the same shape that setField reads back.
			String charStr = String.valueOf(charVal);
			pstmt.setString(colIndex, charStr);
		}
	}

	static class CharacterFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Character.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException
		{
			String strVal = source.getString(colIndex);
			// Tested before the length check, so a null strVal is never dereferenced.
			if (source.wasNull())
			{
				field.set(instance, null);
				return;
			}
			if (strVal.length() != 1) throw new PersistenceException("Value to field " + field + " must be 1 char; was=" + strVal);
			// The single character is boxed into a new Character before being stored in the field.
			field.set(instance, new Character(strVal.charAt(0)));
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException
		{
			Character ch = (Character) fromField.get(source);
			if (ch == null)
			{
				pstmt.setNull(colIndex, Types.CHAR);
			}
			else
			{
				pstmt.setString(colIndex, ch.toString());
			}
		}
	}

	static class PrimByteFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return byte.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			// JDBC getByte returns 0 for SQL NULL, so the primitive field becomes 0.
			byte byteVal = source.getByte(colIndex);
			field.setByte(instance, byteVal);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			byte byteVal = fromField.getByte(source);
			pstmt.setByte(colIndex, byteVal);
		}
	}

	static class ByteFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Byte.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			byte byteVal = source.getByte(colIndex);
			if (source.wasNull())
			{
				field.set(instance, null);
			}
			else
			{
				field.set(instance, new Byte(byteVal));
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			Byte byteObj = (Byte) fromField.get(source);
			if (byteObj == null)
			{
				// A null Byte is bound as SQL NULL typed INTEGER; a non-null value is auto-unboxed
				// for setByte.
				pstmt.setNull(colIndex, Types.INTEGER);
			}
			else
			{
				pstmt.setByte(colIndex, byteObj);
			}
		}
	}

	static class PrimShortFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return short.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			short shortVal = source.getShort(colIndex);
			field.setShort(instance, shortVal);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			short shortVal = fromField.getShort(source);
			pstmt.setShort(colIndex, shortVal);
		}
	}

	static class ShortFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Short.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			short shortVal = source.getShort(colIndex);
			if (source.wasNull())
			{
				field.set(instance, null);
			}
			else
			{
				field.set(instance, new Short(shortVal));
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			Short shortObj = (Short) fromField.get(source);
			if (shortObj == null)
			{
				// A null Short is likewise bound as SQL NULL typed INTEGER.
				pstmt.setNull(colIndex, Types.INTEGER);
			}
			else
			{
				pstmt.setShort(colIndex, shortObj);
			}
		}
	}

	static class PrimIntFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return int.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			// getInt yields 0 for a NULL column, which the primitive field then holds.
			int intVal = source.getInt(colIndex);
			field.setInt(instance, intVal);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			int intVal = fromField.getInt(source);
			pstmt.setInt(colIndex, intVal);
		}
	}

	static class IntegerFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Integer.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			int intVal = source.getInt(colIndex);
			if (source.wasNull())
			{
				field.set(instance, null);
			}
			else
			{
				field.set(instance, new Integer(intVal));
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			Integer integerObj = (Integer) fromField.get(source);
			if (integerObj == null)
			{
				// A null Integer is bound as SQL NULL typed INTEGER.
				pstmt.setNull(colIndex, Types.INTEGER);
			}
			else
			{
				pstmt.setInt(colIndex, integerObj);
			}
		}
	}

	static class PrimLongFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return long.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			long longVal = source.getLong(colIndex);
			field.setLong(instance, longVal);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			long longVal = fromField.getLong(source);
			pstmt.setLong(colIndex, longVal);
		}
	}

	static class LongFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Long.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			long longVal = source.getLong(colIndex);
			if (source.wasNull())
			{
				field.set(instance, null);
			}
			else
			{
				field.set(instance, new Long(longVal));
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			Long longObj = (Long) fromField.get(source);
			if (longObj == null)
			{
				// A null Long is bound as SQL NULL typed BIGINT.
				pstmt.setNull(colIndex, Types.BIGINT);
			}
			else
			{
				pstmt.setLong(colIndex, longObj);
			}
		}
	}

	static class PrimFloatFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return float.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			float floatVal = source.getFloat(colIndex);
			field.setFloat(instance, floatVal);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			float floatVal = fromField.getFloat(source);
			pstmt.setFloat(colIndex, floatVal);
		}
	}

	static class FloatFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Float.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			float floatVal = source.getFloat(colIndex);
			if (source.wasNull())
			{
				field.set(instance, null);
			}
			else
			{
				field.set(instance, new Float(floatVal));
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			Float floatObj = (Float) fromField.get(source);
			if (floatObj == null)
			{
				// A null Float is bound as SQL NULL typed FLOAT.
				pstmt.setNull(colIndex, Types.FLOAT);
			}
			else
			{
				pstmt.setFloat(colIndex, floatObj);
			}
		}
	}

	static class PrimDoubleFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return double.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			double doubleVal = source.getDouble(colIndex);
			field.setDouble(instance, doubleVal);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			double doubleVal = fromField.getDouble(source);
			pstmt.setDouble(colIndex, doubleVal);
		}
	}

	static class DoubleFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Double.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			double doubleVal = source.getDouble(colIndex);
			if (source.wasNull())
			{
				field.set(instance, null);
			}
			else
			{
				field.set(instance, new Double(doubleVal));
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			Double doubleObj = (Double) fromField.get(source);
			if (doubleObj == null)
			{
				// A null Double is bound as SQL NULL typed DOUBLE.
				pstmt.setNull(colIndex, Types.DOUBLE);
			}
			else
			{
				pstmt.setDouble(colIndex, doubleObj);
			}
		}
	}

	static class DateFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return Date.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException
		{
			// getTimestamp returns null for SQL NULL, so no wasNull call is needed here.
			Timestamp timeStamp = source.getTimestamp(colIndex);
			if (timeStamp == null)
			{
				field.set(instance, null);
			}
			else
			{
				// Copies only the millisecond value into a plain Date, so the field never holds
				// the Timestamp subclass. Nanoseconds below a millisecond are lost, and getTime
				// 1500 becomes Date(1500).
				field.set(instance, new Date(timeStamp.getTime()));
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException
		{
			Date dateObj = (Date) fromField.get(source);
			if (dateObj == null)
			{
				pstmt.setNull(colIndex, Types.TIMESTAMP);
			}
			else
			{
				long time = dateObj.getTime();
				// Wrapped in a Timestamp so that both the date and the time of day reach the
				// column.
				pstmt.setTimestamp(colIndex, new Timestamp(time));
			}
		}
	}

	static class StringFieldSetter implements ByJavaFieldSetter
	{
		public Class forFieldType()
		{
			return String.class;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException
		{
			// Stores whatever getObject returns, without conversion. A non-String column value
			// makes Field.set throw IllegalArgumentException, and SQL NULL stores null.
			field.set(instance, source.getObject(colIndex));
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException, PersistenceException
		{
			String strValue = (String) fromField.get(source);
			if (strValue == null)
			{
				pstmt.setNull(colIndex, Types.VARCHAR);
				return;
			}

			// The limit is fetched from DatabaseSchemaHelper on every call. With a limit of 255, a
			// 255-character string is bound and a 256-character one throws before anything is
			// bound.
			int stringLimit = DatabaseSchemaHelper.getInstance().getUsedStringLength();
			if (stringLimit < strValue.length())
			{
				throw new PersistenceException("String value '" + strValue + "' is longer that " + stringLimit + " and does not fit into the database column");
			}
			else
			{
				pstmt.setString(colIndex, strValue);
			}
		}
	}

	static class BinaryFieldSetter implements BySqlFieldSetter
	{
		public int forSqlType()
		{
			return Types.BINARY;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException
		{
			try
			{
				// Declared outside the inner try so the finally block can close it.
				InputStream is = null;
				try
				{
					is = source.getBinaryStream(colIndex);
					Object value = null;
					// A null stream stands for SQL NULL, so the field is set to null without
					// deserializing.
					if (is != null)
					{
						ObjectInputStream ois = new ObjectInputStream(is);
						// Uses plain Java deserialization, so classes are resolved by
						// ObjectInputStream's default lookup.
						value = ois.readObject();
					}
					field.set(instance, value);
				}
				finally
				{
					// Closing in finally releases the stream even when readObject or Field.set
					// throws.
					if (is != null)
					{
						is.close();
					}
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				// Both checked failures are rethrown as PersistenceException, keeping the original
				// as the cause.
				throw new PersistenceException("Class to be deserialized from BINARY not found: " + cnfe.getMessage(), cnfe);
			}
			catch (IOException ioe)
			{
				throw new PersistenceException("Error reading BINARY column '" + field.getName() + "': " + ioe.getMessage(), ioe);
			}
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException, PersistenceException
		{
			Object obj = fromField.get(source);
			if (obj == null)
			{
				// A null field value is bound as SQL NULL typed BINARY.
				pstmt.setNull(colIndex, Types.BINARY);
			}
			else
			{
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					oos.writeObject(obj);
					// Closing flushes the ObjectOutputStream's buffered data into baos. Taking the
					// bytes before this could lose the end of the stream.
					oos.close();
					// The whole serialized form is built in memory and bound as bytes, in the same
					// format that setField deserializes.
					pstmt.setBytes(colIndex, baos.toByteArray());
				}
				catch (IOException ioe)
				{
					// Any IOException is wrapped, including the one raised when obj or an object
					// it reaches is not Serializable.
					throw new PersistenceException("Cannot serialize a static class: " + ioe.getMessage(), ioe);
				}
			}
		}
	}

	static class BlobFieldSetter implements BySqlFieldSetter
	{
		public int forSqlType()
		{
			return Types.BLOB;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException
		{
			// BLOB columns are read and written exactly like BINARY: getBinaryStream plus
			// deserialization when reading, and setBytes when writing.
			BINARY_FIELD_SETTER.setField(field, instance, source, colIndex, sqlType);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException, PersistenceException
		{
			BINARY_FIELD_SETTER.setStatement(pstmt, colIndex, fromField, source);
		}
	}

	static class DefaultFieldSetter implements FieldSetter
	{
		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException
		{
			// No type mapping is done. The driver's value must be assignable to the field's type,
			// or Field.set throws IllegalArgumentException.
			Object object = source.getObject(colIndex);
			field.set(instance, object);
		}

		public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException, PersistenceException
		{
			// setObject lets the driver choose the SQL type from the runtime value.
			pstmt.setObject(colIndex, fromField.get(source));
		}
	}

	/**
	 * An ObjectInputStream that resolves serialized classes through a supplied ClassLoader;
	 * BinaryFieldSetterWithLoader reads through it.
	 */
	public static class ObjectInputStreamWithLoader extends ObjectInputStream
	{
		private ClassLoader loader;

		public ObjectInputStreamWithLoader(InputStream in, ClassLoader loader) throws IOException
		{
			// super(in) has to come first and reads the stream header, so a null loader is
			// detected only after the header has been consumed.
			super(in);
			if (loader == null) throw new NullPointerException("Param 'loader' is null");
			this.loader = loader;
		}

		/**
		 * Resolve a class specified by the descriptor, using the specified ClassLoader to load the class.
		 *
		 * @param classDesc an instance of class ObjectStreamClass
		 * @return A Class object corresponding to classDesc
		 * @throws java.io.IOException Any of the usual Input/Output exceptions.
		 * @throws java.lang.ClassNotFoundException If class of a serialized object cannot be found.
		 */
		protected Class resolveClass(ObjectStreamClass classDesc) throws IOException, ClassNotFoundException
		{
			String name = classDesc.getName();

			// Names without a leading '[' are plain class names and are loaded directly.
			if (!name.startsWith("[")) return loader.loadClass(name);

			// deserialize array type

			int dimension;
			// Stops at the first character that is not '['. For "[[I" this gives dimension 2, with
			// 'I' at index 2.
			for (dimension = 0; name.charAt(dimension) == '['; dimension++) ;

			Class c;
			if (name.charAt(dimension) == 'L')
			{
				// Strips the 'L' prefix and the trailing ';', so "[[Ljava.lang.String;" yields
				// "java.lang.String".
				String simpleTypeName = name.substring(dimension + 1, name.length() - 1);
				c = loader.loadClass(simpleTypeName);
			}
			else
			{
				// simply take the character of the primitive type name
				switch (name.charAt(dimension))
				{
				case 'B':
					c = Byte.TYPE;
					break;
				case 'C':
					c = Character.TYPE;
					break;
				case 'D':
					c = Double.TYPE;
					break;
				case 'F':
					c = Float.TYPE;
					break;
				case 'I':
					c = Integer.TYPE;
					break;
				case 'J':
					c = Long.TYPE;
					break;
				case 'S':
					c = Short.TYPE;
					break;
				case 'Z':
					c = Boolean.TYPE;
					break;
				default:
					// A type code matching neither 'L' nor any listed primitive is rejected.
					throw new IllegalArgumentException(classDesc + " is invalid");
				}
			}

			// build dimension template for creating an array
			int[] sizeTemplate = new int[dimension];
			for (int i = 0; i < dimension; i++) sizeTemplate[i] = 0;

			// Creating an empty array with the counted dimensions gives its class. For 'I' with
			// dimension 2 this returns int[][].class, with the component type taken from loader or
			// the primitive switch.
			return Array.newInstance(c, sizeTemplate).getClass();
		}
	}

	/**
	 * Overrides only setField; setStatement and forSqlType are inherited, since writing the
	 * serialized bytes needs no class lookup.
	 */
	public static class BinaryFieldSetterWithLoader extends BinaryFieldSetter
	{
		private ClassLoader loader;

		public BinaryFieldSetterWithLoader(ClassLoader loader)
		{
			// Checked at construction, so a missing loader fails at setup rather than on the first
			// read.
			if (loader == null) throw new NullPointerException("loader parameter must not be null");
			this.loader = loader;
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException
		{
			try
			{
				InputStream is = null;
				try
				{
					is = source.getBinaryStream(colIndex);
					Object value = null;
					if (is != null)
					{
						// The only difference from the inherited read path: stored classes resolve
						// through loader.
						ObjectInputStream ois = new ObjectInputStreamWithLoader(is, loader);
						value = ois.readObject();
					}
					field.set(instance, value);
				}
				finally
				{
					if (is != null)
					{
						is.close();
					}
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new PersistenceException("Class to be deserialized from BINARY not found: " + cnfe.getMessage(), cnfe);
			}
			catch (IOException ioe)
			{
				throw new PersistenceException("Error reading BINARY column '" + field.getName() + "': " + ioe.getMessage(), ioe);
			}
		}
	}

	public static class BlobFieldSetterWithLoader extends BlobFieldSetter
	{
		/**
		 * Handles reads only. Writes use the inherited BlobFieldSetter.setStatement, which goes
		 * through the shared BINARY_FIELD_SETTER.
		 */
		private BinaryFieldSetterWithLoader realSetter;

		public BlobFieldSetterWithLoader(ClassLoader loader)
		{
			this.realSetter = new BinaryFieldSetterWithLoader(loader);
		}

		public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException
		{
			realSetter.setField(field, instance, source, colIndex, sqlType);
		}
	}

	/**
	 * Registered under the pair of forFieldType and forSqlType, which findSetter checks before
	 * either single key.
	 */
	public interface ByJavaAndSqlFieldSetter extends ByJavaFieldSetter, BySqlFieldSetter
	{
	}
}
