package net.brilazo.yottaguard.db;

import android.content.Context;

/**
 * The Db controller controls the database operations from activities and fragments Classes who needs to perform database
 * operations may extend this DbController class to get the access of DbService instance for performing the database
 * operations
 *
 */
public class DbController {
    /**
     * The database name
     */
    private static final String DATABASE_NAME = "FORMILIZE.db40";
    /**
     * The instance of the DbService
     */
    protected DbService dbService;
    /**
     * The context of the calling activity or fragment
     */
    protected Context mContext;
    /**
     * The instance of the DbStoreHelper which creates the DbService instance
     */
    protected DbStoreHelper dbStoreHelper;

    /**
     * The helper is a process-wide singleton, so every controller shares one DbService; building a
     * controller also resets that service's path.
     */
    public DbController(Context context) {
        mContext = context;
        // get the store helper containing instance of DbService by setting the
        // path of the database
        dbStoreHelper = DbStoreHelper.getInstance(getDefaultDbPath());
        // get the dbService instance from the dbStoreHelper
        dbService = dbStoreHelper.getDbService();
        // set the activation depth to retrieval the entire object graph in a
        // single transaction(cascadeOnActivate)
        dbService.setActivationDepth(12);
    }

    /**
     * Gets the default path of the the database
     *
     * @return the complete path where the database is stored
     */
    public String getDefaultDbPath() {
        // The file lives in the app's private "data" directory, which getDir creates if absent, so
        // the path is stable across runs of the same app.
        return String.format("%s/%s", mContext.getDir("data",
                Context.MODE_PRIVATE), DATABASE_NAME);
    }

}
