/*
 * Builds SQL DDL text (CREATE TABLE and DROP TABLE) from the table model, maps Java field types to
 * SQL type names, and checks through JDBC metadata whether a table exists. Most pieces are
 * protected hooks with generic defaults that a database-specific subclass can override.
 * getInstance asks the nested manager to register with the configuration helper and to load a
 * database-dependent subclass instance, falling back to this class when none is configured. The
 * Java-to-SQL type map is built on the first getSqlTypeStr call and reused afterwards.
 */
package com.ixretia.persistence;

import com.ixretia.database.AbstractManager;
import com.ixretia.database.ApiManager;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.DatabaseApi;
import com.ixretia.database.DatabaseConfigHelper;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.persistence.tablemodel.Column;
import com.ixretia.persistence.tablemodel.Identity;
import com.ixretia.persistence.tablemodel.Table;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseSchemaHelper extends DatabaseApi {

	/**
	 * Shared instance, assigned only inside DatabaseSchemaHelperManager.init and handed out by
	 * getInstance.
	 */
	private static DatabaseSchemaHelper instance = null;
   
	private static String typeTableArray[] = {"TABLE"};
   
	private static final String NL = System.getProperty("line.separator");
	private static final String INDENT ="   ";
   
	/**
	 * Volatile so the unlocked read in getSqlTypeStr sees the map only after registerTypes has
	 * filled it, because the flag is set last.
	 */
	private volatile boolean typesRegistered = false;

	// maps java types to the appropriate SQL types 
	// in used DB for field in creation of table
	private Map javaToSqlMap = null;

	public static final synchronized DatabaseSchemaHelper getInstance() throws PersistenceException{
		try{
			// init locks on DatabaseSchemaHelper.class, the same monitor this static synchronized
			// method already holds, so the nested lock is reentrant.
			if (instance==null){
				DatabaseSchemaHelperManager.managerInstance.init();
			}
			return(instance);
		}catch(DatabaseCoreException e){
			throw new PersistenceDbCoreException("Get DatabaseSchemaHelper failed: " + e.getMessage(),e);
		}
	}

	/**
	 * Returns true when the metadata query finds at least one object of type TABLE whose name
	 * matches; null catalog and schema mean the search is not narrowed by either.
	 */
	protected boolean existsTableInDb(final String tableName,final ConnectionMonitor cm)
	    throws DatabaseCoreException, SQLException {
    
		if(tableName == null || tableName.length() == 0){
			throw new NullPointerException("'tableName' is null or empty");
		}
    
		String tableNameP;
    
		DatabaseMetaData metaData = cm.getMetaData();
		// getTables treats the name as a LIKE pattern, so with escape "\" the name MY_TABLE
		// becomes MY\_TABLE and the underscore matches only itself.
		tableNameP = escapeTableName(tableName, metaData.getSearchStringEscape());
    
		tableNameP = processSearchTableName(tableNameP);
    
		ResultSet tableRs = null;
		try {
			tableRs = cm.getMetaData().getTables(null, null, tableNameP, typeTableArray);
			return tableRs.next();
		} finally {
			if(tableRs != null) {
				tableRs.close();
			}
		}
	}

	/**
	 * Hook that lets a subclass rewrite the already escaped search pattern; the default returns it
	 * unchanged.
	 */
	protected String processSearchTableName(final String originalName){
		return originalName;
	}

	public static String escapeTableName(final String name, final String metacharEscape) {
		final int nameLen = name.length();
		// Twice the length is only the starting capacity; the buffer grows if the escape string is
		// longer than one character.
		final StringBuffer sb = new StringBuffer(nameLen * 2);
		for (int i = 0; i < nameLen; i++) {
			final char ch = name.charAt(i);
			if(ch == '_' || ch == '%') {
				sb.append(metacharEscape);
			}
			sb.append(ch);
		}
		return sb.toString();
	}
   
	/**
	 * A table T with a single-key INTEGER column A yields "CREATE TABLE T (", then "   A INTEGER
	 * NOT NULL PRIMARY KEY", then ")", each ending with a line separator.
	 */
	protected String createCreateTableCommand(Table table){
		if(table == null){
			throw new NullPointerException("Param 'table' must not be null");
		}
		final boolean composedPK = table.hasComposedPrimaryKey();
		final StringBuffer b = new StringBuffer();
      b.append(getCreateTableStr());
		b.append(' ');
		b.append(table.getName());
		b.append(" ("+NL);

		final List columns = table.columns();
		Column curCol;
		final int limit = columns.size();
		for (int i=0;i<limit;i++){
			curCol = (Column) columns.get(i);
			b.append(INDENT);
			b.append(createColumnExpression(curCol,composedPK));
			// Every column except the last gets a comma; a composite key clause begins with its
			// own ", " and so joins validly after the last column.
			if(i < limit-1){
				b.append(",");
			}
			b.append(NL);
		}
      b.append(getConstraintInsertions(table));
		b.append(')');
      final String insertAfter = getInsertAfterCreateTable();
      // An optional suffix goes after the closing parenthesis, separated by one space; null or
      // empty adds nothing.
      if (insertAfter != null && insertAfter.length() > 0) {
         b.append(' ');
         b.append(insertAfter);
      }
      b.append(NL);
		return b.toString();
	}

	protected String[] createCreateTableCommands(final Table table){
		//must returns only single commnd
		return new String[]{createCreateTableCommand(table)};
	}


   /** 
   Gest string to be inserted in the CREATE TABLE clause. Default implementation creates
   primary key constraint for composed primary key.
   @param table The table for which the constraints must be inserted.
   @return The string to be inserted in the CREATE TABLE clause, never returns null.
   If there are no constraints to be inserted returns empty string.
   */
   protected String getConstraintInsertions(final Table table)
   {
      // Only a composite key gets a table-level clause, with columns in getPrimaryKey order, e.g.
      // ", PRIMARY KEY (A, B)"; a single key is declared on its column.
      if (table.hasComposedPrimaryKey()){
         final StringBuffer sb = new StringBuffer();
         sb.append(", PRIMARY KEY ");
         sb.append('(');

         List pk = table.getPrimaryKey();
         Column cPkCol;
         for (int i = 0, limit = pk.size(); i < limit; i++) {
            cPkCol = (Column) pk.get(i);
            if (i != 0) {
               sb.append(", ");
            }
            sb.append(cPkCol.getName());
         }
         sb.append(')');
         return sb.toString();
      } else {
         return "";
      }
   }

	protected String getCreateTableStr()
	{
		return "CREATE TABLE";
	}

	protected String getInsertAfterCreateTable()
	{
		return "";
	}

	/**
	 * Key columns are treated three ways: in a composite key they only get NOT NULL; a lone
	 * Identity key gets PRIMARY KEY without NOT NULL; any other lone key gets NOT NULL PRIMARY
	 * KEY.
	 */
	protected String createColumnExpression(final Column column, final boolean composedPrimaryKey)
	{
		final StringBuffer b = new StringBuffer();
		b.append(column.getName());
		b.append(" ");
		b.append(this.getSqlTypeStr(column.getJavaType()));

		if (column.isPrimaryKey()) {
				if (composedPrimaryKey) {
					b.append(" NOT NULL ");
				} else {
					if (column.getJavaType().equals(Identity.class)) {
						b.append(" PRIMARY KEY ");
					}else{
						b.append(" NOT NULL PRIMARY KEY ");
					}
				}
		}
		if (column.isForeignKey()) {
			final String fkConstraint = createForeignKeyConstraint(column);
			// A subclass may return null from createForeignKeyConstraint to leave the REFERENCES
			// clause out.
			if (fkConstraint != null) {				
				b.append(fkConstraint);
				
			}
		}
		
		return b.toString();
	}

	protected String createForeignKeyConstraint(Column column) 
	{				
		return " REFERENCES " + column.foreignKeyReferences() ;
	}

	protected String createDropTableCommand(final String tableName)
	{
		// Null and empty names are rejected alike with NullPointerException.
		if(tableName == null || tableName.length() == 0){
			throw new NullPointerException("'tableName' is null or empty");
		}
		return "DROP TABLE " + tableName;
	}

	protected String[] createDropTableCommands(final Table table){
		//must create only single command
		return new String[] {
			createDropTableCommand(table.getName())
		};
	}
	
	/**
	 * Builds the map on first use; a class with no entry falls back to getSqlForOtherTypes, so
	 * String gives VARCHAR(512) and an unmapped class gives BLOB with the defaults.
	 */
	final String getSqlTypeStr(Class javaType)
	{
		if(!typesRegistered){
			registerTypes();
		}
		String sqlType = (String) javaToSqlMap.get(javaType);
		return sqlType != null ? sqlType : getSqlForOtherTypes();
	}

	/**
	 * Synchronized with a recheck of the flag so concurrent first callers build the map once.
	 */
	private synchronized void registerTypes()
	{
		if(typesRegistered){
			return;
		}

		javaToSqlMap = new HashMap();
		registerPrimitiveTypes();
		// With the default length of 512 this registers "VARCHAR(512)".
		registerTypeMapping(String.class, "VARCHAR("+getUsedStringLength()+")");
		registerTypeMapping(Date.class, "TIMESTAMP");
		// Runs after the default entries, so a subclass calling registerTypeMapping for an already
		// mapped class replaces that entry.
		registerNonPrimitiveTypes();

		typesRegistered = true;
	}

	/**
	 * Each boxed class and its primitive class get the same SQL string, so int and Integer columns
	 * map alike.
	 */
	private void registerPrimitiveTypes()
	{
		String forChar = getSqlForChar();
		registerTypeMapping(Character.class, forChar);
		registerTypeMapping(Character.TYPE, forChar);
		
		String forBoolean = getSqlForBoolean();
		registerTypeMapping(Boolean.class, forBoolean);
		registerTypeMapping(Boolean.TYPE, forBoolean);
		
		String forByte = getSqlForByte();         
		registerTypeMapping(Byte.class, forByte);
		registerTypeMapping(Byte.TYPE, forByte);
		
		String forShort = getSqlForShort();         
		registerTypeMapping(Short.class, forShort);
		registerTypeMapping(Short.TYPE, forShort);
		
		String forInt = getSqlForInt();
		registerTypeMapping(Integer.class, forInt);
		registerTypeMapping(Integer.TYPE, forInt);
		
		String forLong = getSqlForLong();
		registerTypeMapping(Long.class, forLong);
		registerTypeMapping(Long.TYPE, forLong);
		
		String forFloat = getSqlForFloat();
		registerTypeMapping(Float.class, forFloat);
		registerTypeMapping(Float.TYPE, forFloat);
		
		String forDouble = getSqlForDouble();         
		registerTypeMapping(Double.class, forDouble);
		registerTypeMapping(Double.TYPE, forDouble);
	}

	protected String getSqlForChar()
	{
		return "CHAR(1)";
	}

	protected String getSqlForBoolean()
	{
		return "BIT";
	}

	protected String getSqlForByte()
	{
		return "TINYINT";
	}

	protected String getSqlForShort()
	{
		return "SMALLINT";
	}

	protected String getSqlForInt()
	{
		return "INTEGER";
	}

	protected String getSqlForLong()
	{
		return "BIGINT";
	}

	protected String getSqlForFloat()
	{
		return "REAL";
	}

	protected String getSqlForDouble()
	{
		return "DOUBLE";
	}

	protected int getUsedStringLength(){
		return 512;
	}

	protected void registerNonPrimitiveTypes(){
	}

	/**
	 * javaToSqlMap stays null until registerTypes creates it, so this works only from inside the
	 * registration hooks.
	 */
	protected final void registerTypeMapping(Class javaType, String sqlType)
	{
		javaToSqlMap.put(javaType, sqlType);
	}

	protected String getSqlForOtherTypes()
	{
		return "BLOB";
	}

	/**
	 * Setter used when no specific one applies.
	 */
	protected FieldSetterManager.FieldSetter getDefaultSetter(){
		return FieldSetterManager.BLOB_FIELD_SETTER;
	}

	/**
	 * Variant that carries the given class loader into a binary field setter.
	 */
	protected FieldSetterManager.FieldSetter getDefaultSetter(final ClassLoader loader){
		return new FieldSetterManager.BinaryFieldSetterWithLoader(loader);
	}

	protected FieldSetterManager.FieldSetter findSetter(final Class javaType,Integer sqlType){
		return FieldSetterManager.DEFAULT_FIELD_SETTER_MANAGER.findSetter(javaType,sqlType);
	}

	/**
     * Determines if field should be locked with SELECT ... FOR UPDATE.
	 * Default is <CODE>true</CODE>.
     * @return boolean value if SELECT ... FOR UPDATE is supported.
    */
	protected boolean supportsSelectForUpdate() {
		return true;
	}

	/**
     * Determines if MS SQL hint should be used.
	 * Default is <CODE>false</CODE>.
     * @return boolean value if MS SQL hint for update should be used .
    */
	protected boolean supportMsSqlHintForUpdate() {
		return false;
	}
   
	/**
	 * Keeps a flag so registration with the configuration helper happens once, while each init
	 * call re-resolves the instance.
	 */
	static private class DatabaseSchemaHelperManager implements AbstractManager{
   	static DatabaseSchemaHelperManager managerInstance = new DatabaseSchemaHelperManager();
		private boolean registered = false;

		public void init() throws DatabaseCoreException{
			// Same monitor as the static synchronized getInstance, so replacing the instance never
			// overlaps a read through getInstance.
			synchronized(DatabaseSchemaHelper.class){
				final ApiManager apiManager = ApiManager.getApiManager();
				final DatabaseConfigHelper databaseConfigHelper = apiManager.getDatabaseConfigHelper();
				if (!registered){
					databaseConfigHelper.register(this);
					registered = true;
				}
				// Looks up a database-specific subclass by this class's name; null means none is
				// configured and the base class is used.
				instance=(DatabaseSchemaHelper) (ApiManager.getApiManager().getDatabaseDependantInstance(DatabaseSchemaHelper.class.getName()));
				if (instance==null){
					instance=new DatabaseSchemaHelper();			
				}
			}
		}
	}
}
