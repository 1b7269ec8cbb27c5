/*
 * Routes fetchLongText calls to a backend chosen in init, either the class name the database
 * config helper maps to this interface or DefaultFetchLongText when no mapping exists. The
 * registered flag ensures init registers this manager with the helper at most once, however often
 * it runs. fetchLongText has no delegate until init has run.
 */
package com.ixretia.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FetchLongTextManager extends DatabaseApi implements AbstractManager, FetchLongText {

    private boolean registered = false;

    private FetchLongText fetchLongText;

    public synchronized void init() throws DatabaseCoreException {
        ApiManager apiManager = ApiManager.getApiManager();
        DatabaseConfigHelper databaseConfigHelper = apiManager.getDatabaseConfigHelper();
        if (!registered) {
            databaseConfigHelper.register(this);
            registered = true;
        }
        String implClassName = databaseConfigHelper.getDatabaseDependantBackendMap(FetchLongText.class.getName());
        if (implClassName != null) {
            fetchLongText = (FetchLongText) apiManager.getApiInstance(implClassName);
        } else {
            fetchLongText = (FetchLongText) apiManager.getApiInstance(DefaultFetchLongText.class.getName());
        }
    }

    public String fetchLongText(ResultSet rs, int columnNumber) throws SQLException {
        return fetchLongText.fetchLongText(rs, columnNumber);
    }
}
