package com.ixretia.database;

import com.idoox.debug.Category;

import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is used for register and counting statements and for helping to find statements
 * that could have not been closed.
 *
 */
class CheckStatements {
    /**
     * Maps each open statement to an exception created when it was registered, so its stack trace
     * shows where the statement was opened.
     */
    private HashMap/*<Statement,Exception>*/ hm;
    private int maxStatements;
    private static Category log= Category.getCategory("com.ixretia.database.CheckStatements");

    /**
     * Turn on statements checking.
     */
    private boolean check = (System.getProperty("ixretia.uddi.checkstatements")!=null);

    public CheckStatements() {
        maxStatements = 0;
        hm = new HashMap/*<Statement,Exception>*/();
    }

    public void addStatement(Statement stmt) {
        // Tracking happens only when the system property is set. Otherwise all three methods do
        // nothing.
        if (check) {
            // Create the exception including the stack trace...
            DatabaseCoreException e = new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_UNCLOSED_STATEMENT,
                DatabaseCoreBundle.getString("ERROR_12061_UnclosedStatement"));

            // Registering the same statement twice keeps the first stack trace.
            if (hm.containsKey(stmt)) {
              log.debug("Statement "+stmt+" already exists in database.");
            }
            else {
                hm.put(stmt,e);
                // maxStatements is a high-water mark and is only logged.
                if (maxStatements<hm.size()) {
                    maxStatements = hm.size();
                    log.debug("Maximum concurrent opened statements: "+maxStatements);
                }
            }
        }
    }

    /**
     * Remove given statement from internal structure.
     * @param stmt Statement to remove.
     */
    public void removeStatement(Statement stmt) {
        if (check) {
            // Removing an unknown statement is only logged, not an error.
            Exception e = (Exception)hm.remove(stmt);
            if (e==null) {
                log.debug("STATEMENT WAS NOT FOUND IN THE REGISTRY.");
            }
        }
    }

    public void checkUnclosedStatements() throws DatabaseCoreException {
        if (check) {
            if (hm.isEmpty()) {
                log.debug("OK. No statements unclosed.");
            } else {
                // Get keySet
                Set set = hm.keySet();

                // Get an iterator
                Iterator iter = set.iterator();

                // Report the first unclosed statement.
                if (iter.hasNext()) {
                    // Only the first unclosed statement is reported.
                    Statement stmt = (Statement) iter.next();
                    Exception e = (Exception) hm.get(stmt);
                    String message = DatabaseCoreBundle.getString("ERROR_12035_StatementNotFound");
                    log.error(message, e);

                    // The table is cleared before throwing, so the same statements are not
                    // reported again.
                    hm.clear();
                    throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_STATEMENT_NOT_CLOSED,
                      message, e);
                }

                // Clear the statement table as the connection is returned back to the pool or closed.
                hm.clear();
            }
        }
    }

}
