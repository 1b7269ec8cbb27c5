package com.ixretia.persistence.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents boolean expression tree. Expressions can be built up from objects
 * returned by methods of PersistentClass or PersistentField or composed using
 * boolean operators.
 * <p>
 * It is recommended you use ExpressionBuilder for constructing human readable
 * expressions.
 *
 * @see PersistentClass
 * @see PersistentField
 * @see ExpressionBuilder
 */
public abstract class Expression
{

    /**
     * Returns the expression which is combination of _this_ and _rhs_ expression
     * using logical AND operator. If _rhs_ is this same expression, this expression
     * is returned (logical AND is idempotent operation).
     * <p>
     * Building of the output expression involves allocation of the object.
     *
     * @param rhs right operand
     * @return the resulting expression
     */
    public Expression and(Expression rhs)
    {
        // Only the identical object is collapsed. An equal but separate expression is still
        // combined.
        if (rhs == this)
        {
            return this;
        } else
        {
            return new LogicBinaryExpression(LogicBinaryOperator.AND, this, rhs);
        }
    }

    /**
     * Returns the expression which is combination of _this_ and _rhs_ expression
     * using logical OR operator. If _rhs_ is this same expression, this expression
     * is returned (logical OR is idempotent operation).
     * <p>
     * Building of the output expression involves allocation of the object.
     *
     * @param rhs right operand
     * @return the resulting expression. If _rhs_ is this same expression, this
     * expression is returned (logical OR is idempotent operation)
     */
    public Expression or(Expression rhs)
    {
        if (rhs == this)
        {
            return this;
        } else
        {
            return new LogicBinaryExpression(LogicBinaryOperator.OR, this, rhs);
        }
    }

    /**
     * Returns the expression which is negation of _this_ expression.
     *
     * @return negation of this expression
     */
    public Expression not()
    {
        return new LogicUnaryExpression(LogicUnaryOperator.NOT, this);
    }

    /**
     * Returns string representation fo this expression.
     * For more info read documentation of toSql().
     */
    public String toString()
    {
        return toSql();
    }

    /* BEGIN Package protected methods */
    /**
     * Returns SQL string view of this expression with the constant
     * values written inline.
     *
     * @see #toPreparedSql()
     */
    abstract String toSql();

    /**
     * Creates prepared sql statement from this expression.
     *
     * @see PreparedSql
     * @see java.sql.PreparedStatement
     */
    abstract PreparedSql toPreparedSql();

    /**
     * Returns set of java.lang.Class objects which are used
     * in some of the expressions in this tree key field.
     */
    abstract Set usedClasses();

    /* END Package protected methods */
    static class PreparedSql
    {

        String sqlScript;
        List constants;

        /**
         * constants holds one entry per '?' in sqlScript, in the order the marks appear.
         */
        PreparedSql(String sqlScript, List constants)
        {
            this.sqlScript = sqlScript;
            this.constants = constants;
        }

        public String toString()
        {
            return "SQL: \"" + sqlScript + "\", params=" + constants;
        }
    }

    private static class LogicBinaryExpression extends Expression
    {

        LogicBinaryExpression(LogicBinaryOperator operator, Expression lhs, Expression rhs)
        {
            this.operator = operator;
            this.lhs = lhs;
            this.rhs = rhs;
        }
        private LogicBinaryOperator operator;
        private Expression lhs;
        private Expression rhs;

        String toSql()
        {
            // Every binary node is parenthesized, so nesting keeps its meaning regardless of SQL
            // precedence: a.or(b).and(c) gives ((a OR b) AND c).
            return "(" + lhs.toSql() + " " + operator + " "
                + rhs.toSql() + ")";
        }

        PreparedSql toPreparedSql()
        {
            PreparedSql lhsPSql = lhs.toPreparedSql(),
                rhsPSql = rhs.toPreparedSql();
            int neededSize = lhsPSql.constants.size() + rhsPSql.constants.size();
            List resConsts = new ArrayList(neededSize);
            // Left constants go first, matching the left-to-right order of '?' in the joined
            // script.
            resConsts.addAll(lhsPSql.constants);
            resConsts.addAll(rhsPSql.constants);
            return new PreparedSql(
                "(" + lhsPSql.sqlScript + " " + operator + " "
                + rhsPSql.sqlScript + ")", resConsts);
        }

        Set usedClasses()
        {
            Set lhsClasses = lhs.usedClasses(), rhsClasses = rhs.usedClasses();
            int neededSize = lhsClasses.size() + rhsClasses.size();
            // Sized for the default load factor of 0.75. With 3 + 3 classes the capacity is
            // 6*4/3+1 = 9, whose threshold 6.75 holds all 6 without a resize. Duplicates only
            // leave spare room.
            Set result = new HashSet((neededSize * 4 / 3) + 1); // we want no resize
            result.addAll(lhsClasses);
            result.addAll(rhsClasses);
            return result;
        }
    }

    /**
     * Operators used in binary expressions.
     * <p> In the moment only AND, OR operators are implemented.
     */
    static class LogicBinaryOperator
    {

        /**
         * The private constructor limits operators to the instances below. Their names are written
         * straight into SQL, so each must be a valid SQL keyword.
         */
        private LogicBinaryOperator(String name)
        {
            opName = name;
        }
        private final String opName;
        public static final LogicBinaryOperator AND = new LogicBinaryOperator("AND");
        public static final LogicBinaryOperator OR = new LogicBinaryOperator("OR");

        public String toString()
        {
            return opName;
        }
    }

    private static class LogicUnaryExpression extends Expression
    {

        public LogicUnaryExpression(LogicUnaryOperator operator, Expression expr)
        {
            this.operator = operator;
            this.expr = expr;
        }
        private LogicUnaryOperator operator;
        private Expression expr;

        String toSql()
        {
            // The operand is always parenthesized, so NOT applies to the whole subexpression.
            return operator + "(" + expr.toSql() + ")";
        }

        PreparedSql toPreparedSql()
        {
            PreparedSql eps = expr.toPreparedSql();
            // The child's constant list is passed on, not copied. Both objects share it, so it
            // must not be modified afterwards.
            return new PreparedSql(
                operator + "(" + eps.sqlScript + ")", eps.constants);
        }

        Set usedClasses()
        {
            return expr.usedClasses();
        }
    }

    /**
     * Operators used in unary expressions.
     * <p> In the moment only NOT operator is implemented.
     */
    static class LogicUnaryOperator
    {

        private LogicUnaryOperator(String name)
        {
            opName = name;
        }
        private final String opName;
        public static final LogicUnaryOperator NOT = new LogicUnaryOperator("NOT");

        public String toString()
        {
            return opName;
        }
    }
}
