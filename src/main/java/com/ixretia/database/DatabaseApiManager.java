package com.ixretia.database;

import com.idoox.debug.Category;

/**
 * DatabaseApiManager is a base class for all classes representing database
 * API Layer.  It serves following purposes:
 * - it helps to build classes directly by transaction descriptor name
 * - it centralized transaction descriptor container thus allows to control
 * transaction and connection management.
 *
 * For each Database Api Layer (DAL) class two classes are needed:
 * - interface & implementation (DB dependent) in context of given package and
 * thus possibly specializable for specific backend
 * - factory method with logic, which loads suitable layer implementation (its
 * DB dependent descendant) in case of specialization of existing layer DB
 * independent implementation
 *
 */

public class DatabaseApiManager extends DatabaseApi implements AbstractManager {

    private static Category log = Category.getCategory("com.ixretia.database.DatabaseApiManager");

    protected boolean initialized = false;
    protected int errorCode;
    protected String errorMessage;

    /**
     * Creates an instance of the given component and install transaction
     * manager.
     *
     * @param interfaceClassName the full name of component
     */
    protected DatabaseApi getApiInstance(String interfaceClassName) throws DatabaseCoreException {
        // When no database-dependent mapping exists, the interface name is instantiated itself. It
        // must then be a concrete DatabaseApi with a public no-arg constructor.
        String className = getApiManager().getDatabaseConfigHelper().getDatabaseDependantBackendMap(interfaceClassName);

        if (className == null) {
            className = interfaceClassName;
        }


        try {
            // A class that does not extend DatabaseApi raises ClassCastException, which is not
            // caught below.
            DatabaseApi impl = (DatabaseApi)Class.forName(className).newInstance();
            impl.init(getApiManager());
            return impl;
        } catch (ClassNotFoundException e) {
            // The code and message of the last failure remain on this manager after the exception
            // is thrown.
            errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_NOT_FOUND;
            errorMessage = DatabaseCoreBundle.getString("ERROR_12051_ComponentNotFound_P1", className);
            throw new DatabaseCoreException(errorCode, errorMessage, e);
        } catch (InstantiationException e) {
            errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_INSTANTIATION;
            errorMessage = DatabaseCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1", className);
            throw new DatabaseCoreException(errorCode, errorMessage, e);
        } catch (IllegalAccessException e) {
            errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_ILLEGAL_ACCESS;
            errorMessage = DatabaseCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1", className);
            throw new DatabaseCoreException(errorCode, errorMessage, e);
        }
    }

    /**
     * Nothing to reload; init() and destroy() are empty on purpose.
     */
    public void init() throws DatabaseCoreException {
    }

    public void destroy() {
    }
}
