package com.ixretia.persistence.query;

import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;
import com.ixretia.persistence.ClassParser;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.PersistenceSqlException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * Use NestedAggregateQuery to execute aggregate function on
 * values of table column when searching.
 *
 * Example: SELECT count(DISTINCT f1)
 * <p>
 * Note that this class is not <code>Expression</code>.
 * It has to be <code>compare(...)</code>ed against a number
 * to form <code>Expression</code>.
 * <p>
 * Example: count(f1) &lt; 5.
 *
 * @see ExpressionBuilder
 * @see Expression
 *
 */
public class NestedAggregateQuery {

    static class AggregateFunction {
        /**
         * Despite the name, the SQL function is plain count. toSqlWithoutBraces adds DISTINCT only
         * when this exact instance is used.
         */
        public static final AggregateFunction COUNT_DISTINCT =
                new AggregateFunction("count");

        public static final AggregateFunction MIN = new AggregateFunction("min");
        public static final AggregateFunction MAX = new AggregateFunction("max");

        private final String sqlName;

        private AggregateFunction(String sqlName) {
            this.sqlName = sqlName;
        }

        public String sqlName() {
            return sqlName;
        }

        public String toString() {
            return sqlName();
        }
    }

    /**
     * Construct the query for the specified function and field
     */
    NestedAggregateQuery(PersistentField field, AggregateFunction function) {
        // Both parts are needed to render the SELECT, so missing ones are rejected here rather
        // than at SQL generation.
        if (field == null || function == null)
            throw new NullPointerException("No parameter can be null");
        this.field = field;
        this.function = function;
    }

    // WARNING: Output of this method must follow SQL syntax exactly (like, no spaces between name and '(')
    String toSql() {
        // The parentheses make the SELECT a scalar subquery, so it can stand as the left side of a
        // comparison against a constant.
        return "(" + toSqlWithoutBraces() + ")";
    }

    private String toSqlWithoutBraces() {
        // For COUNT_DISTINCT on f1 this gives "SELECT count(DISTINCT f1) FROM " plus the table of
        // the class defining f1. MIN gives "SELECT min(f1) FROM ..." instead.
        return "SELECT " + function.sqlName() + "("
                + (function == AggregateFunction.COUNT_DISTINCT ? "DISTINCT " : "")
                + field.name()
                + ")"
                + " FROM " + ClassParser.getTableNameFor(field.definedIn());
    }

    Expression.PreparedSql toPreparedSql() {
        // The subquery has no placeholders, so its constant list is empty.
        return new Expression.PreparedSql(toSql(), Collections.EMPTY_LIST);
    }

    Set usedClasses() {
        return Collections.singleton(field.definedIn());
    }

    /**
     * Helper class which is returned by when we compare aggregate
     * query and some constant value.
     */
    private class CompareAggregateExpression extends Expression {

        /**
         * As an inner class, it renders its enclosing query as the left side. The long is held as
         * a LongConstant, so it is bound with setLong.
         */
        CompareAggregateExpression(PersistentField.ComparisonOperator operator, long constant) {
            if (operator == null)
                throw new NullPointerException("operator may not be null");

            this.operator = operator;
            this.constant = Constant.valueOf(constant);
        }
        private PersistentField.ComparisonOperator operator;
        private Constant constant;

        // WARNING: Output of this method must follow SQL syntax exactly (like, no spaces between name and '(')
        String toSql() {
            return NestedAggregateQuery.this.toSql()
                    + operator.sql() + constant.toSqlString();
        }

        PreparedSql toPreparedSql() {
            PreparedSql psql = NestedAggregateQuery.this.toPreparedSql();
            // Exactly one '?' is appended and exactly one constant is listed, keeping placeholders
            // and constants aligned.
            String sql = psql.sqlScript + operator.sql() + "?";
            return new PreparedSql(sql, Collections.singletonList(constant));
        }

        Set usedClasses() {
            // Only the class that defines the field is reported, so such a comparison can serve
            // alone as a DeleteQuery condition.
            return NestedAggregateQuery.this.usedClasses();
        }
    }

    /**
     * Construct an expression that transform this query result
     * into boolean constant which is true if the result equals _constant_.
     *
     * @see #notEqual(long)
     */
    public Expression equal(long constant) {
        return new CompareAggregateExpression(PersistentField.ComparisonOperator.EQUAL, constant);
    }

    /**
     * Construct an expression that transform this query result
     * into boolean constant which is true if the result is not equal to _constant_.
     *
     * @see #equal(long)
     */
    public Expression notEqual(long constant) {
        return new CompareAggregateExpression(PersistentField.ComparisonOperator.NOT_EQUAL, constant);
    }

    /**
     * Construct an expression that transform this query result
     * into boolean constant which is true if the result is less than _constant_.
     *
     * @see #greaterThanOrEqual(long)
     * @see #lessThanOrEqual(long)
     * @see #greaterThan(long)
     */
    public Expression lessThan(long constant) {
        return new CompareAggregateExpression(PersistentField.ComparisonOperator.LESS, constant);
    }

    /**
     * Construct an expression that transform this query result
     * into boolean constant which is true if the result is less than or equal to _constant_.
     *
     * @see #greaterThan(long)
     * @see #lessThanOrEqual(long)
     * @see #greaterThanOrEqual(long)
     */
    public Expression lessThanOrEqual(long constant) {
        return new CompareAggregateExpression(PersistentField.ComparisonOperator.LESS_EQUAL, constant);
    }

    /**
     * Construct an expression that transform this query result
     * into boolean constant which is true if the result is greater than _constant_.
     *
     * @see #lessThanOrEqual(long)
     * @see #greaterThanOrEqual(long)
     * @see #lessThan(long)
     */
    public Expression greaterThan(long constant) {
        return new CompareAggregateExpression(PersistentField.ComparisonOperator.GREATER, constant);
    }

    /**
     * Construct an expression that transform this query result
     * into boolean constant which is true if the result is gather than or equal to _constant_.
     *
     * @see #lessThan(long)
     * @see #greaterThanOrEqual(long)
     * @see #greaterThan(long)
     */
    public Expression greaterThanOrEqual(long constant) {
        return new CompareAggregateExpression(PersistentField.ComparisonOperator.GREATER_EQUAL, constant);
    }

    /**
     * Execute this query against &lt;em&gt;database&lt;/em&gt; and return the scalar
     * function result.
     *
     * @throws PersistenceException if some error occurs
     */
    public long execute() throws PersistenceException {

        try {
            PersistenceManager pm = PersistenceManager.getInstance();
            TransactionManager txMgr = pm.getDatabase().getTransactionManager();
            // The read-only transaction is ended in the finally below whether or not the query
            // succeeds.
            txMgr.beginReadOnly();

            PreparedStatement pstmt = null;

            ConnectionMonitor conn = null;
            try {
                conn = txMgr.getConnection();
                // Run as a top-level statement, so the subquery parentheses are left out.
                pstmt = conn.prepareStatement(toSqlWithoutBraces());
                ResultSet rs = pstmt.executeQuery();
                rs.next();
                // Only the first column of the first row is read. getLong reports SQL NULL as 0,
                // which is what min or max return on a table with no rows.
                return rs.getLong(1);
            } finally {
                // pstmt is non-null only after conn was obtained, so conn is always set when close
                // is reached.
                if (pstmt != null)
                    conn.close(pstmt);
                txMgr.end();
            }
        } catch (DatabaseCoreException e) {
            throw new PersistenceDbCoreException(e);
        } catch (SQLException e) {
            throw new PersistenceSqlException(e);
        }

    }

    private PersistentField field;
    private AggregateFunction function;

}
