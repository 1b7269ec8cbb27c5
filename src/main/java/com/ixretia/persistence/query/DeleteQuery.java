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
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * DeleteQuery is used for bulk delete operations.
 *
 * @see ExpressionBuilder
 *
 */
public class DeleteQuery {

    /**
     * Construct the bulk delete query with the condition specified by the
     * restriction.
     */
    public DeleteQuery(Expression restriction) {
        this.condition = restriction;
        Set s = restriction.usedClasses();
        // DELETE FROM names a single table, so the condition must refer to exactly one class. Zero
        // classes or several are rejected here.
        if (s.size() != 1)
            throw new IllegalArgumentException("Condition must use exactly 1 class");
        usedClass = (Class) s.iterator().next();
        // The SQL and its constant list are built once here and reused by every execute call.
        prepSql = toSql();
    }

    /**
     * Delete all persistent objects specified by the query.
     * <p>
     * Note, that the result can be different than the number
     * of affected objects. (If two "fields" have the same value)
     *
     * @return number of affected rows
     * @throws PersistenceException if some error occured
     */
    public int execute()
            throws PersistenceException {

        try {

            PersistenceManager persMgr = PersistenceManager.getInstance();
			TransactionManager txMgr = persMgr.getDatabase().getTransactionManager();
			// ok becomes true only after commit returns. Any exception before that, including one
			// from commit, leads to rollback.
			boolean ok = false;
			try {
                txMgr.beginReadWrite();
				ConnectionMonitor conn = txMgr.getConnection();
				PreparedStatement pstmt = null;
				int affectedRows =0;
				try {
                    pstmt = conn.prepareStatement(prepSql.sqlScript);
                    Query.setConstantsInPrepStmt(prepSql.constants, pstmt);
                    affectedRows = pstmt.executeUpdate();
				}
				finally {
                    // The statement is closed before commit, whether or not executeUpdate
                    // succeeded.
                    if (pstmt != null)
                        conn.close(pstmt);
                }

                txMgr.commit();
                ok = true;
                return affectedRows;
            } finally {
                if (!ok) {
                    txMgr.rollback();
                }
            }
        } catch (DatabaseCoreException e) {
            throw new PersistenceDbCoreException(e);
        } catch (SQLException e) {
            throw new PersistenceSqlException(e);
        }
    }

    private Expression condition;
    private Class usedClass;
    private Expression.PreparedSql prepSql;

    private Expression.PreparedSql toSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ");
        sb.append(ClassParser.getTableNameFor(usedClass));
        sb.append(" WHERE ");
        // The DELETE prefix adds no '?', so the condition's constants keep their placeholder order
        // and are reused as they are.
        Expression.PreparedSql prepSql = condition.toPreparedSql();
        List constants = prepSql.constants;
        sb.append(prepSql.sqlScript);
        return new Expression.PreparedSql(sb.toString(), constants);
    }

    public String toString() {
        return prepSql.toString();
    }

}
