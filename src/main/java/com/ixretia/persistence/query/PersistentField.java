/*
 * Wraps one reflected field and builds query condition objects from it: comparisons against
 * another field, a Constant or a nested aggregate query, plus LIKE, IS NULL and BETWEEN tests.
 * Each concrete condition renders two forms, toSql with values written inline and toPreparedSql
 * with the constants pulled out into a list in bind order, and reports through usedClasses which
 * persistent classes it touches. The String, Date, char, boolean, long and double overloads
 * convert through Constant.valueOf and delegate to the Constant overload, so NULL handling sits in
 * one place per operator. Instances come from PersistentClass.field.
 */
package com.ixretia.persistence.query;

import com.ixretia.persistence.ClassParser;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An accessor for field of <code>PersistentObject</code> subclass, for use in queries.
 *
 * <p>
 * Thread-safe.
 */
public final class PersistentField {
    /**
     * thisField alone defines identity; realClass is the class the field was requested through,
     * which for an inherited public field differs from its declaring class.
     */
    private Field thisField;
    private Class realClass;

    /**
     * ClassParser decides whether the field may be persisted; a rejected field fails here with an
     * IllegalArgumentException.
     */
    PersistentField(Field thisField, Class realClass) {
        super();

        if (!ClassParser.canBePersistentField(thisField)) {
            throw new IllegalArgumentException("Field '" + thisField + "' is transient.");
        }

        this.thisField = thisField;
        this.realClass = realClass;
    }

    Class type() {
        return thisField.getType();
    }

    /**
     * Returns the requesting class, not the declaring one; the usedClasses methods below collect
     * this value.
     */
    public Class definedIn() {
        return realClass;
    }

    /**
     * The Java field name is used verbatim as the column name in every SQL fragment here and in
     * OrderBy.
     */
    public String name() {
        return thisField.getName();
    }

    public String toString() {
        return thisField.toString();
    }

    /**
     * Only the reflected Field is compared and hashed; realClass is ignored, so one inherited
     * field reached through a subclass and through its superclass gives equal objects.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PersistentField)) {
            return false;
        }

        final PersistentField persistentField = (PersistentField) o;

        if (!thisField.equals(persistentField.thisField)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return thisField.hashCode();
    }

    /**
     * Fixed set of six shared instances compared by reference; toString gives the symbolic name,
     * while sql() gives the operator text placed into the SQL.
     */
    static class ComparisonOperator {
        public static final ComparisonOperator EQUAL = new ComparisonOperator("EQUAL", "=");
        public static final ComparisonOperator NOT_EQUAL = new ComparisonOperator("NOT_EQUAL", "<>");
        public static final ComparisonOperator GREATER = new ComparisonOperator("GREATER", ">");
        public static final ComparisonOperator GREATER_EQUAL = new ComparisonOperator("GREATER_EQUAL", ">=");
        public static final ComparisonOperator LESS = new ComparisonOperator("LESS", "<");
        public static final ComparisonOperator LESS_EQUAL = new ComparisonOperator("LESS_EQUAL", "<=");

        private final String myName;
        private final String sql;

        private ComparisonOperator(String name, String sql) {
            myName = name;
            this.sql = sql;
        }

        public String toString() {
            return myName;
        }

        public String sql() {
            return sql;
        }
    }

    /**
     * Shared base for binary comparisons: stores the non-null operator and left-hand field, and
     * subclasses supply the right-hand side and rendering.
     */
    private abstract static class AtomicExpression extends Expression {
        private ComparisonOperator operator;
        private PersistentField lhs;

        AtomicExpression(ComparisonOperator operator, PersistentField lhs) {
            super();

            if (operator == null || lhs == null) {
                throw new NullPointerException("Neither operator nor lhs may be null");
            }

            this.operator = operator;
            this.lhs = lhs;
        }

        final ComparisonOperator operator() {
            return operator;
        }

        final PersistentField lhs() {
            return lhs;
        }
    }

    /**
     * Binary comparison operation of a persistent field and another
     * persistent field.
     *
     */
    private static class AtomicExpressionWithField extends AtomicExpression {
        private PersistentField rhs;

        AtomicExpressionWithField(ComparisonOperator operator, PersistentField lhs, PersistentField rhs) {
            super(operator, lhs);

            this.rhs = rhs;
        }

        /**
         * Both sides are column names, so the prepared form is the same text and binds no
         * constants.
         */
        String toSql() {
            return lhs().name() + " " + operator().sql() + " " + rhs.name();
        }

        PreparedSql toPreparedSql() {
            return new PreparedSql(toSql(), Collections.EMPTY_LIST);
        }

        /**
         * Holds one entry when both fields come from the same class, otherwise two.
         */
        Set usedClasses() {
            Set r = new HashSet(4);
            r.add(lhs().definedIn());
            r.add(rhs.definedIn());
            return r;
        }
    }

    /**
     * Binary comparison operation of a persistent field and a constant.
     *
     */
    private static class AtomicExpressionWithConstant extends AtomicExpression {

        private Constant rhs;

        public AtomicExpressionWithConstant(ComparisonOperator operator, PersistentField lhs, Constant rhs) {
            super(operator, lhs);

            this.rhs = rhs;
        }

        /**
         * The constant is written inline through toSqlString, whereas toPreparedSql uses its
         * prepared-statement text and binds it.
         */
        public String toSql() {
            return lhs().name() + " " + operator().sql() + " " + rhs.toSqlString();
        }

        /**
         * Exactly one constant is bound per comparison, listed in the same position as its text in
         * the SQL.
         */
        PreparedSql toPreparedSql() {
            return new PreparedSql(lhs().name() + " " + operator().sql() + " " + rhs.getPrepStmtString(),
                                   Collections.singletonList(rhs));
        }

        /**
         * A constant adds no class, so only the left-hand field's class is reported.
         */
        public Set usedClasses() {
            return Collections.singleton(lhs().definedIn());
        }
    }

    public Expression equal(PersistentField rhs) {
        return new AtomicExpressionWithField(ComparisonOperator.EQUAL,
                                             this, rhs);
    }

    /**
     * NULL_CONSTANT is matched by identity and turned into IS NULL, since in SQL a comparison with
     * NULL is never true.
     */
    public Expression equal(Constant rhs) {
        if (rhs == Constant.NULL_CONSTANT) {
            return isNull();
        }

        return new AtomicExpressionWithConstant(ComparisonOperator.EQUAL, this, rhs);
    }

    /**
     * Whatever valueOf returns passes through equal(Constant), including its NULL_CONSTANT check.
     */
    public final Expression equal(String s) {
        return equal(Constant.valueOf(s));
    }

    public final Expression equal(Date d) {
        return equal(Constant.valueOf(d));
    }

    public final Expression equal(char c) {
        return equal(Constant.valueOf(c));
    }

    public final Expression equal(boolean b) {
        return equal(Constant.valueOf(b));
    }

    public final Expression equal(long l) {
        return equal(Constant.valueOf(l));
    }

    public final Expression equal(double d) {
        return equal(Constant.valueOf(d));
    }

    /**
     * Field-to-field comparisons skip any NULL handling; both sides are columns.
     */
    public Expression notEqual(PersistentField rhs) {
        return new AtomicExpressionWithField(ComparisonOperator.NOT_EQUAL,
                                             this, rhs);
    }

    /**
     * NULL_CONSTANT is turned into IS NOT NULL, mirroring equal.
     */
    public Expression notEqual(Constant rhs) {
        if (rhs == Constant.NULL_CONSTANT) {
            return isNotNull();
        }

        return new AtomicExpressionWithConstant(ComparisonOperator.NOT_EQUAL, this, rhs);
    }

    public final Expression notEqual(String s) {
        return notEqual(Constant.valueOf(s));
    }

    public final Expression notEqual(Date d) {
        return notEqual(Constant.valueOf(d));
    }

    public final Expression notEqual(char c) {
        return notEqual(Constant.valueOf(c));
    }

    public final Expression notEqual(boolean b) {
        return notEqual(Constant.valueOf(b));
    }

    public final Expression notEqual(long l) {
        return notEqual(Constant.valueOf(l));
    }

    public final Expression notEqual(double d) {
        return notEqual(Constant.valueOf(d));
    }

    /**
     * Renders as "lhs > rhs" with both operands as column names.
     */
    public Expression greaterThan(PersistentField rhs) {
        return new AtomicExpressionWithField(ComparisonOperator.GREATER,
                                             this, rhs);
    }

    /**
     * Ordering operators have no IS form, so NULL_CONSTANT is refused with a NullPointerException
     * instead of being rewritten.
     */
    public Expression greaterThan(Constant rhs) {
        if (rhs == Constant.NULL_CONSTANT) {
            throw new NullPointerException("NULL not allowed in >");
        }

        return new AtomicExpressionWithConstant(ComparisonOperator.GREATER, this, rhs);
    }

    /**
     * Each conversion passes through greaterThan(Constant), so a NULL_CONSTANT result fails there.
     */
    public final Expression greaterThan(String s) {
        return greaterThan(Constant.valueOf(s));
    }

    public final Expression greaterThan(Date d) {
        return greaterThan(Constant.valueOf(d));
    }

    public final Expression greaterThan(char c) {
        return greaterThan(Constant.valueOf(c));
    }

    public final Expression greaterThan(boolean b) {
        return greaterThan(Constant.valueOf(b));
    }

    public final Expression greaterThan(long l) {
        return greaterThan(Constant.valueOf(l));
    }

    public final Expression greaterThan(double d) {
        return greaterThan(Constant.valueOf(d));
    }

    public Expression greaterThanOrEqual(PersistentField rhs) {
        return new AtomicExpressionWithField(ComparisonOperator.GREATER_EQUAL, this, rhs);
    }

    /**
     * Same NULL rule as greaterThan: refused, not rewritten.
     */
    public Expression greaterThanOrEqual(Constant rhs) {
        if (rhs == Constant.NULL_CONSTANT) {
            throw new NullPointerException("NULL not allowed in >=");
        }

        return new AtomicExpressionWithConstant(ComparisonOperator.GREATER_EQUAL, this, rhs);
    }

    public final Expression greaterThanOrEqual(String s) {
        return greaterThanOrEqual(Constant.valueOf(s));
    }

    public final Expression greaterThanOrEqual(Date d) {
        return greaterThanOrEqual(Constant.valueOf(d));
    }

    public final Expression greaterThanOrEqual(char c) {
        return greaterThanOrEqual(Constant.valueOf(c));
    }

    public final Expression greaterThanOrEqual(boolean b) {
        return greaterThanOrEqual(Constant.valueOf(b));
    }

    public final Expression greaterThanOrEqual(long l) {
        return greaterThanOrEqual(Constant.valueOf(l));
    }

    public final Expression greaterThanOrEqual(double d) {
        return greaterThanOrEqual(Constant.valueOf(d));
    }

    public Expression lessThan(PersistentField rhs) {
        return new AtomicExpressionWithField(ComparisonOperator.LESS,
                                             this, rhs);
    }

    /**
     * Same NULL rule as the other ordering operators.
     */
    public Expression lessThan(Constant rhs) {
        if (rhs == Constant.NULL_CONSTANT) {
            throw new NullPointerException("NULL not allowed in <");
        }

        return new AtomicExpressionWithConstant(ComparisonOperator.LESS, this, rhs);
    }

    public final Expression lessThan(String s) {
        return lessThan(Constant.valueOf(s));
    }

    public final Expression lessThan(Date d) {
        return lessThan(Constant.valueOf(d));
    }

    public final Expression lessThan(char c) {
        return lessThan(Constant.valueOf(c));
    }

    public final Expression lessThan(boolean b) {
        return lessThan(Constant.valueOf(b));
    }

    public final Expression lessThan(long l) {
        return lessThan(Constant.valueOf(l));
    }

    public final Expression lessThan(double d) {
        return lessThan(Constant.valueOf(d));
    }

    public Expression lessThanOrEqual(PersistentField rhs) {
        return new AtomicExpressionWithField(ComparisonOperator.LESS_EQUAL, this, rhs);
    }

    /**
     * Same NULL rule as the other ordering operators.
     */
    public Expression lessThanOrEqual(Constant rhs) {
        if (rhs == Constant.NULL_CONSTANT) {
            throw new NullPointerException("NULL not allowed in <=");
        }

        return new AtomicExpressionWithConstant(ComparisonOperator.LESS_EQUAL, this, rhs);
    }

    public final Expression lessThanOrEqual(String s) {
        return lessThanOrEqual(Constant.valueOf(s));
    }

    public final Expression lessThanOrEqual(Date d) {
        return lessThanOrEqual(Constant.valueOf(d));
    }

    public final Expression lessThanOrEqual(char c) {
        return lessThanOrEqual(Constant.valueOf(c));
    }

    public final Expression lessThanOrEqual(boolean b) {
        return lessThanOrEqual(Constant.valueOf(b));
    }

    public final Expression lessThanOrEqual(long l) {
        return lessThanOrEqual(Constant.valueOf(l));
    }

    public final Expression lessThanOrEqual(double d) {
        return lessThanOrEqual(Constant.valueOf(d));
    }

    /**
     * The pattern is used as given, so % and _ act as wildcards; escapeLikePattern prepares
     * literal text, and both rendered forms declare '|' as the escape character to match.
     */
    private static class LikeAtomicExpression extends Expression {
        private PersistentField field;
        private String pattern;
        private boolean negate;

        LikeAtomicExpression(PersistentField field, String pattern, boolean negate) {
            super();

            if (field == null || pattern == null) {
                throw new NullPointerException("No param can be null");
            }

            this.field = field;
            this.pattern = pattern;
            this.negate = negate;
        }

        /**
         * Example: field name with pattern "O'B%" gives "name LIKE 'O''B%' ESCAPE '|'"; the
         * apostrophe is doubled because the pattern is written inside a quoted literal.
         */
        String toSql() {
            StringBuffer sb = new StringBuffer();
            sb.append(field.name());
            if (negate) {
                sb.append(" NOT ");
            }
            sb.append(" LIKE ");
            sb.append('\'');
            sb.append(escapeApostrophe(pattern));
            sb.append('\'');
            sb.append(" ESCAPE '|'");
            return sb.toString();
        }

        /**
         * The pattern is bound as a single Constant, so no apostrophe doubling is done here.
         */
        PreparedSql toPreparedSql() {
            StringBuffer sql = new StringBuffer();
            sql.append(field.name());
            if (negate) {
                sql.append(" NOT ");
            }
            sql.append(" LIKE ? ESCAPE '|'");

            List c = Collections.singletonList(Constant.valueOf(pattern));

            return new PreparedSql(sql.toString(), c);
        }

        /**
         * Doubles each single quote, the SQL rule for a quote inside a string literal: "it's"
         * becomes "it''s"; an empty string stays empty.
         */
        private String escapeApostrophe(String str) {
            StringBuffer sb = new StringBuffer();
            int limit = str.length();

            for (int i = 0; i < limit; i++) {
                char ch = str.charAt(i);

                if (ch == '\'') {
                    sb.append('\'');
                }
                sb.append(ch);
            }

            return sb.toString();
        }

        Set usedClasses() {
            return Collections.singleton(field.definedIn());
        }
    }

    /**
     * Prefixes each %, _ and | with the escape character | so LIKE matches them literally:
     * "50%_a|b" becomes "50|%|_a||b". A null argument fails on length().
     */
    public static String escapeLikePattern(String str) {
        StringBuffer sb = new StringBuffer();
        int limit = str.length();
        for (int i = 0; i < limit; i++) {
            char ch = str.charAt(i);
            // The three cases share one append by falling through; any other character skips the
            // switch and is copied unchanged.
            switch (ch) {
                case '%':
                case '_':
                case '|':
                    sb.append('|');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * A null pattern is rejected by the LikeAtomicExpression constructor.
     */
    public Expression like(String pattern) {
        return new LikeAtomicExpression(this, pattern, false);
    }

    public Expression notLike(String pattern) {
        return new LikeAtomicExpression(this, pattern, true);
    }

    /**
     * Renders "name IS NULL" or, negated, "name IS NOT NULL"; there is nothing to bind, so the
     * prepared form reuses toSql.
     */
    private static class IsNullAtomicExpression extends Expression {
        private PersistentField field;
        private boolean negate;

        IsNullAtomicExpression(PersistentField field, boolean negate) {
            super();

            this.field = field;
            this.negate = negate;
        }

        String toSql() {
            StringBuffer sb = new StringBuffer();
            sb.append(field.name());
            sb.append(" IS ");
            if (negate) {
                sb.append("NOT ");
            }
            sb.append("NULL");
            return sb.toString();
        }

        PreparedSql toPreparedSql() {
            return new PreparedSql(toSql(), Collections.EMPTY_LIST);
        }

        Set usedClasses() {
            return Collections.singleton(field.definedIn());
        }
    }

    public Expression isNull() {
        return new IsNullAtomicExpression(this, false);
    }

    public Expression isNotNull() {
        return new IsNullAtomicExpression(this, true);
    }

    /**
     * The two bounds must be Constants of the same runtime class, so bounds whose valueOf results
     * differ in class are refused.
     */
    private static class BetweenAtomicExpression
        extends Expression {
        private PersistentField field;
        private Constant min;
        private Constant max;

        public BetweenAtomicExpression(PersistentField field, Constant min, Constant max) {
            super();

            if (field == null || min == null || max == null) {
                throw new NullPointerException("No parameter can be null");
            }

            if (min.getClass() != max.getClass()) {
                throw new IllegalArgumentException("bounds must be compatible");
            }

            this.field = field;
            this.min = min;
            this.max = max;
        }

        String toSql() {
            StringBuffer sb = new StringBuffer();
            sb.append(field.name());
            sb.append(" BETWEEN ");
            sb.append(min.toSqlString());
            sb.append(" AND ");
            sb.append(max.toSqlString());
            return sb.toString();
        }

        /**
         * Two placeholders are bound in the order min, then max.
         */
        PreparedSql toPreparedSql() {
            String sqlCmd = field.name() + " BETWEEN ? AND ?";
            Constant[] consts = new Constant[] {min, max};
            return new PreparedSql(sqlCmd, Arrays.asList(consts));
        }

        Set usedClasses() {
            return Collections.singleton(field.definedIn());
        }
    }

    public Expression between(Constant min, Constant max) {
        return new BetweenAtomicExpression(this, min, max);
    }

    /**
     * Both bounds pass through the same valueOf overload before the class check in the
     * constructor.
     */
    public Expression between(String min, String max) {
        return between(Constant.valueOf(min),
                       Constant.valueOf(max));
    }

    public Expression between(Date min, Date max) {
        return between(Constant.valueOf(min),
                       Constant.valueOf(max));
    }

    public Expression between(char min, char max) {
        return between(Constant.valueOf(min),
                       Constant.valueOf(max));
    }

    public Expression between(boolean min, boolean max) {
        return between(Constant.valueOf(min),
                       Constant.valueOf(max));
    }

    public Expression between(long min, long max) {
        return between(Constant.valueOf(min),
                       Constant.valueOf(max));
    }

    public Expression between(double min, double max) {
        return between(Constant.valueOf(min),
                       Constant.valueOf(max));
    }

    /**
     * Compares the left-hand field with a nested aggregate query; the aggregate's SQL text follows
     * the operator directly, and its constants are passed on unchanged so their bind order is the
     * aggregate's.
     */
    private static class AtomicExpressionWithAggregate extends AtomicExpression {
        private NestedAggregateQuery aggregate;

        AtomicExpressionWithAggregate(ComparisonOperator operator, PersistentField lhs, NestedAggregateQuery aggregate) {
            super(operator, lhs);

            if (aggregate == null) {
                throw new NullPointerException("aggregate must not be null");
            }
            this.aggregate = aggregate;
        }

        String toSql() {
            return lhs().name() + operator().sql() + aggregate.toSql();
        }

        PreparedSql toPreparedSql() {
            PreparedSql prepAggregate = aggregate.toPreparedSql();
            String sqlCmd = lhs().name() + operator().sql() + prepAggregate.sqlScript;

            return new PreparedSql(sqlCmd, prepAggregate.constants);
        }

        /**
         * Copies the aggregate's set into a new HashSet before adding the left-hand class, so the
         * aggregate's own set is not modified.
         */
        Set usedClasses() {
            Set uc = new HashSet(aggregate.usedClasses());
            uc.add(lhs().definedIn());
            return uc;
        }
    }

    /**
     * Unlike the Constant overloads there is no NULL rewrite; a null aggregate is refused by the
     * constructor.
     */
    public Expression equal(NestedAggregateQuery aggregate) {
        return new AtomicExpressionWithAggregate(ComparisonOperator.EQUAL,
                                                 this, aggregate);
    }

    public Expression notEqual(NestedAggregateQuery aggregate) {
        return new AtomicExpressionWithAggregate(ComparisonOperator.NOT_EQUAL,
                                                 this, aggregate);
    }

    public Expression lessThan(NestedAggregateQuery aggregate) {
        return new AtomicExpressionWithAggregate(ComparisonOperator.LESS,
                                                 this, aggregate);
    }

    public Expression lessThanOrEqual(NestedAggregateQuery aggregate) {
        return new AtomicExpressionWithAggregate(ComparisonOperator.LESS_EQUAL,
                                                 this, aggregate);
    }

    public Expression greaterThan(NestedAggregateQuery aggregate) {
        return new AtomicExpressionWithAggregate(ComparisonOperator.GREATER,
                                                 this, aggregate);
    }

    public Expression greaterThanOrEqual(NestedAggregateQuery aggregate) {
        return new AtomicExpressionWithAggregate(ComparisonOperator.GREATER_EQUAL,
                                                 this, aggregate);
    }

    /**
     * Each of these three factories wraps this field and an aggregate function in a
     * NestedAggregateQuery, which can then be passed to the aggregate comparison methods of any
     * field.
     */
    public NestedAggregateQuery countDistinct() {
        return new NestedAggregateQuery(this, NestedAggregateQuery.AggregateFunction.COUNT_DISTINCT);
    }

    public NestedAggregateQuery max() {
        return new NestedAggregateQuery(this, NestedAggregateQuery.AggregateFunction.MAX);
    }

    public NestedAggregateQuery min() {
        return new NestedAggregateQuery(this, NestedAggregateQuery.AggregateFunction.MIN);
    }
}
