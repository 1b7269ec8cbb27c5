package com.ixretia.persistence.query;

import com.idoox.debug.Category;
import com.ixretia.database.ApiManager;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.DefaultQuoter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents constans that may be used in queries.
 *
 * @see Query
 * @see Expression
 */
public abstract class Constant {

    private static Category log = Category.getCategory("com.ixretia.persistence.query.Constant");

    /**
     * Null constant
     */
    static final Constant NULL_CONSTANT = new NullConstant();

    /**
     * Return SQL quoted string. Used database to get quote character.
     */
    static String quote(String str) {
        // The database's own quoter is used when it can be obtained. Otherwise the failure is
        // logged and the default quoter is used, so SQL generation goes on without a database.
        try {
            return
                ApiManager.getApiManager().getDatabase()
                    .getQuoter().quote(str, true);
        }
        catch(DatabaseCoreException dbCoreE) {
            log.error("Cannot get DB Quoter", dbCoreE);
            return new DefaultQuoter().quote(str);
        }
    }

    /**
     * Generate SQL string for the constant. For strings will be added quotes.
     * @return sql string of the constant
     */
    abstract String toSqlString();
    
    /**
     * Test is the constant is "compatible" with the given Class.
     */
    // check if the constant can be compared to the actual value
    abstract boolean isCompatible(Class cls);

    /**
     * Set prepared statement parameter at the index paramIndex.
     * @param pstmt The prepared statement to bind parameter.
     * @param paramIndex The index of the parameter to bind.
     */
    public abstract void setPrepStmtParam(PreparedStatement pstmt, int paramIndex) throws SQLException;
    
    /**
     * Returns SQL string which stands as inline parameter definition of this
     * constant in PreparedStatement. Returns "?".
     * */
    String getPrepStmtString() {
        // Every constant takes exactly one placeholder, so a statement's constants list must be in
        // the same order as its '?' marks.
        return "?";
    }
    
    public String toString() {
        // This calls toSqlString, which throws for the null constant, so NullConstant overrides
        // toString.
        return "Constant=" + toSqlString();
    }

    /**
     * Creates the constant from the string. The string should not contain
     * SQL quotes, they will be added automatically.
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Boolean)
     * @see #valueOf(Character)
     */
    public static Constant valueOf(String string) {
        // Null maps to the shared NULL_CONSTANT, which can't be rendered, compared or bound, so
        // callers must test for it before using the result. The other wrapper overloads behave the
        // same way.
        if(string == null) {
            return NULL_CONSTANT;
        }
        else {
            return new StringConstant(string);
        }
    }

    /**
     * Creates the date constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Boolean)
     * @see #valueOf(Character)
     */
    public static Constant valueOf(Date date) {
        if(date == null) {
            return NULL_CONSTANT;
        }
        else {
            return new DateConstant(date);
        }
    }

    /**
     * Creates the character constant. The value will be quoted in single quotes.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Boolean)
     * @see #valueOf(Character)
     */
    public static Constant valueOf(char c) {
        // A primitive can't be null, so no NULL_CONSTANT check is needed here.
        return new CharConstant(c);
    }

    /**
     * Creates the character constant. The value will be quoted in single quotes.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Boolean)
     * @see #valueOf(char)
     * @see #valueOf(Character)
     */
    public static Constant valueOf(Character c) {
        if(c == null) {
            return NULL_CONSTANT;
        }
        else {
            return valueOf(c.charValue());
        }
    }

    /**
     * Creates the boolean constant. It will be represented as "1" or "0" constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     */
    public static Constant valueOf(boolean b) {
        // Returns one of two shared instances, so no object is allocated and boolean constants can
        // be compared by identity.
        return b ? TRUE : FALSE;
    }

    /**
     * Creates the boolean constant. It will be represented as "1" or "0" constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(boolean)
     * @see #valueOf(boolean)
     */
    public static Constant valueOf(Boolean b) {
        if(b == null) {
            return NULL_CONSTANT;
        }
        else {
            return valueOf(b.booleanValue());
        }
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Short)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     */
    public static Constant valueOf(byte i) {
        // Every integer width is widened to long, so byte, short, int and long values all become
        // LongConstant.
        return new LongConstant(i);
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Short)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     */
    public static Constant valueOf(Byte i) {
        if(i == null) {
            return NULL_CONSTANT;
        }
        else {
            return valueOf(i.byteValue());
        }
    }    

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(short i) {
        return new LongConstant(i);
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(Short i) {
        if(i == null) {
            return NULL_CONSTANT;
        }
        else {
            return valueOf(i.shortValue());
        }
    }    
    
    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(short)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(int i) {
        return new LongConstant(i);
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(short)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(Integer i) {
        if(i == null) {
            return NULL_CONSTANT;
        }
        else {
            return valueOf(i.intValue());
        }
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(short)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(long i) {
        return new LongConstant(i);
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Float)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(short)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(Long i) {
        if(i == null) {
            return NULL_CONSTANT;
        }
        else {
            return valueOf(i.longValue());
        }
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(short)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(float f) {
        // The float is widened to double before it is stored, so its text form shows the binary
        // value: 0.1f renders as 0.10000000149011612.
        return new DoubleConstant(f);
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Double)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(short)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(Float f) {
        if(f == null) {
            return NULL_CONSTANT;
        }
        else {
            return valueOf(f.floatValue());
        }
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(short)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(double f) {
        return new DoubleConstant(f);
    }

    /**
     * Creates the numeric constant.
     * @see #valueOf(String)
     * @see #valueOf(Integer)
     * @see #valueOf(Long)
     * @see #valueOf(Float)
     * @see #valueOf(Character)
     * @see #valueOf(Boolean)
     * @see #valueOf(short)
     * @see #valueOf(Short)
     */
    public static Constant valueOf(Double f) {
        if(f == null) {
            return NULL_CONSTANT;
        }
        else {
            return valueOf(f.doubleValue());
        }
    }

    private static class StringConstant extends Constant {
        StringConstant(String value) {
            this.value = value;
        }

        private String value;

        /**
         * The value goes through quote, not hand-made apostrophes, so the quoter decides how
         * embedded quotes are written.
         */
        public String toSqlString() {
            // we must add SQL quotes
            return quote(value);
        }

        boolean isCompatible(Class cls) {
                return cls == String.class;
        }
        
        public void setPrepStmtParam(PreparedStatement pstmt, int paramIndex) throws SQLException {
            pstmt.setString(paramIndex, value);
        }        
    }

    private static class DateConstant extends Constant {
        DateConstant(Date value) {
            this.value = value;
        }

        private Date value;

        String toSqlString() {
            // SimpleDateFormat is not thread-safe, so one is made per call rather than shared. The
            // inline form drops milliseconds and uses the default time zone, while the bound
            // Timestamp keeps milliseconds.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // we must add SQL quotes
            return "'"+formatter.format(value)+"'";
        }

        boolean isCompatible(Class cls) {
            // Only the exact java.util.Date class matches; subclasses such as java.sql.Timestamp
            // are not compatible.
            return cls == Date.class;            
        }
        
        public void setPrepStmtParam(PreparedStatement pstmt, int paramIndex) throws SQLException {
            long time = value.getTime();
            pstmt.setTimestamp(paramIndex, new Timestamp(time));
        }        
    }

    private static class CharConstant extends Constant {
        CharConstant(char value) {
            this.value = value;
        }

        private char value;

        String toSqlString() {
            // Wrapping a lone apostrophe by hand would give three apostrophes, leaving the literal
            // unterminated, so that one character goes through the quoter.
            if( value == '\'' ) // special case if character is "'"
                return quote("'");
            return "'"+value+"'";
        }

        boolean isCompatible(Class cls) {
                return cls == char.class || cls == Character.class;
        }
        
        public void setPrepStmtParam(PreparedStatement pstmt, int paramIndex) throws SQLException {
            pstmt.setString(paramIndex, String.valueOf(value));
        }        
    }

    /**
     * Shared instances returned by valueOf(boolean). They are set during class initialization,
     * before any caller can reach that method.
     */
    private static BoolConstant TRUE = new BoolConstant(true);
    private static BoolConstant FALSE = new BoolConstant(false);

    private static class BoolConstant extends Constant {
        BoolConstant(boolean value) {
            this.value = value;
        }

        private boolean value;

        String toSqlString() {
            // Inline SQL writes booleans as 1 or 0, while the prepared form binds a real boolean
            // through setBoolean.
            return value ? "1" : "0";
        }

        boolean isCompatible(Class cls) {
            return cls == boolean.class || cls == Boolean.class;
        }
        
        public void setPrepStmtParam(PreparedStatement pstmt, int paramIndex) throws SQLException {
            pstmt.setBoolean(paramIndex, value);
        }        
    }

    private static class LongConstant extends Constant {
        public LongConstant(long value) {
            this.value = value;
        }

        private long value;

        public String toSqlString() {
            return String.valueOf(value);
        }

        public boolean isCompatible(Class cls) {
            // All four integer widths are accepted because valueOf widens each of them to this
            // class.
            return cls == long.class || cls == Long.class
                || cls == int.class || cls == Integer.class
                || cls == short.class || cls == Short.class
                || cls == byte.class || cls == Byte.class;
        }
        
        public void setPrepStmtParam(PreparedStatement pstmt, int paramIndex) throws SQLException {            
            // Every integer width is bound as a long, matching the widened value.
            pstmt.setLong(paramIndex, value);
        }        
    }

    private static class DoubleConstant extends Constant {
        public DoubleConstant(double value) {
            this.value = value;
        }

        private double value;

        public String toSqlString() {
            return String.valueOf(value);
        }

        public boolean isCompatible(Class cls) {
            // Float and double both match because valueOf(float) widens to this class.
            return cls==float.class || cls == Float.class
                || cls==double.class    || cls == Double.class;
        }
        
        public void setPrepStmtParam(PreparedStatement pstmt, int paramIndex) throws SQLException {
            pstmt.setDouble(paramIndex, value);
        }        
    }

    private static class NullConstant extends Constant {
        String toSqlString() {
            // A NULL constant has no literal, type or bindable value here. All three operations
            // throw, and only toString works.
            throw new UnsupportedOperationException(
                "Null constant does not support this");
        }

        public String toString() {
            return "Constant=NULL";
        }

        boolean isCompatible(Class cls) {
            throw new UnsupportedOperationException(
                "Null constant does not support this");
        }
        
        public void setPrepStmtParam(PreparedStatement pstmt, int paramIndex) throws SQLException {
            throw new UnsupportedOperationException(
                "Null constant does not support this");
        }
    }
}
