/*
 * Database that holds the prediction tables, whose version is the caller's version added to its
 * own base version.
 */
package nl.obvorix.framework.prediction;

import android.app.Activity;

import nl.obvorix.framework.database.Database;

/**
 * Keeps all the predictions.
 */
public class PredictionDb extends Database {
    private static final int DB_VERSION = 1;
    public static final String DB_NAME = "framework_prediction";
    
    public PredictionDb(int version, Activity activity) {
        // The version passed on is DB_VERSION plus the caller's value, so a caller version of 2
        // gives 3, and raising either one raises the database version.
        super(DB_NAME, DB_VERSION + version, activity);
    }
}
