/*
 * Loads a Quoter by class name, or uses DefaultQuoter when the name is null, and forwards quote
 * calls to it. A failed init stores an error code and bundle message, leaves initialized false and
 * throws; quote then throws with that same code and message. Before any init, quote throws with
 * code 0 and a null message.
 */
package com.ixretia.database;

/**
 * Wraps access to a configured Quoter.
*/

public class QuoterManager implements Quoter {

    private Quoter quoteDriver  = null;
    private boolean  initialized = false;
    private int errorCode;
    private String errorMessage;


    public QuoterManager() {

    }

    /**
     * Initiate the Quoter
     */
    public void init(String quoterClassName) throws DatabaseCoreException {
        // Cleared first, so a failed reinitialization disables quote even after an earlier
        // success.
        initialized = false;
        if ( quoterClassName == null) {
            quoteDriver = new DefaultQuoter();
        } else {
            try {
                // The class needs an accessible no-argument constructor.
                quoteDriver = (Quoter)Class.forName(quoterClassName).newInstance();
            } catch ( ClassNotFoundException e) {
                errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_NOT_FOUND;
                errorMessage = DatabaseCoreBundle.getString(
                    "ERROR_12051_ComponentNotFound_P1",quoterClassName);
                throw new DatabaseCoreException( errorCode, errorMessage, e);
            } catch (InstantiationException e) {
                errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_INSTANTIATION;
                errorMessage = DatabaseCoreBundle.getString(
                    "ERROR_12052_ComponentInstantiation_P1",quoterClassName);
                throw new DatabaseCoreException( errorCode, errorMessage, e);
            } catch (IllegalAccessException e) {
                errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_ILLEGAL_ACCESS;
                errorMessage = DatabaseCoreBundle.getString(
                    "ERROR_12053_ComponentIllegalAccess_P1",quoterClassName);
                throw new DatabaseCoreException( errorCode, errorMessage, e);
            }
        }
        initialized = true;
    }

    /**
     * Quote a string
     */
    public String quote(String value, boolean unicode) throws DatabaseCoreException {
        if (!initialized) {
            throw new DatabaseCoreException( errorCode, errorMessage);
        }
        return quoteDriver.quote(value, unicode);
    }
}
