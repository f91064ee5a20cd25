package net.brilazo.yottaguard.db;

/**
 * DbStoreHelper helps to get the instance of DbService and stores the
 * referecence of dbService
 *
 */

public class DbStoreHelper {
    // the instance of the database service
    private static DbService dbService;

    // the instance of the DbStoreHelper
    private static DbStoreHelper dbStoreHelper;

    /**
     * Close the dbService closes the service object
     */
    public void closeDb() {
        // Closing affects the shared service used by every controller, not just the caller's.
        if (dbService != null)
            dbService.closeDb();
    }

    /**
     * gets the dbService instance which was initiated in the getInstance method
     *
     * @return the service object abstracting the actual method calls
     */
    public DbService getDbService() {
        // Null until getInstance has run at least once.
        return dbService;
    }

    /**
     * gets the instance of the DbStoreHelper which initiates the service
     * service object by setting the path of the database
     *
     * @param databasePath
     *            the complete path of the where the database is stored
     * @return the instance of the dbStoreHelper
     */
    public static DbStoreHelper getInstance(String databasePath) {

        // Lazy creation without synchronization; concurrent first calls from different threads
        // could build two instances.
        if (dbStoreHelper == null)
            dbStoreHelper = new DbStoreHelper();

        // The service is created once and reused for the process lifetime, even when a different
        // path is passed later.
        if (dbService == null)
            dbService = new DbService();

        // set the database path to the dbService
        dbService.setPath(databasePath);

        // The path of the shared service is overwritten on every call, so the last caller's path
        // wins.
        return dbStoreHelper;
    }

}
