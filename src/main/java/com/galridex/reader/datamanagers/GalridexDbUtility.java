/*
 * Wraps one SQLite database with a single table keyed by user id. Both static methods open it
 * through a lazily created, process-wide helper, so callers pass only a Context. A save overwrites
 * the user's row, and a read returns its text or an empty string.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite cache of each user's last "My Courses" response, so the list can be shown offline. One
 * row per user id holds the response text.
 */
public class GalridexDbUtility extends SQLiteOpenHelper {

    public static final String GALRIDEX_DATABASE_NAME = "GalridexDb";

    public static final int GALRIDEX_DATABASE_VERSION = 1;

    public static final String MY_COURSES_TABLE = "MyCoursesTable";

    public static final String KEY_USER_ID = "user_id";

    public static final String KEY_COURSES_JSON = "courses_json";

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static GalridexDbUtility sInstance;

    private GalridexDbUtility(Context context) {
        super(context, GALRIDEX_DATABASE_NAME, null, GALRIDEX_DATABASE_VERSION);
    }

    private static synchronized GalridexDbUtility getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the helper does not hold on to the Activity or
            // Service that first asked for it.
            sInstance = new GalridexDbUtility(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MY_COURSES_TABLE + " (" + KEY_USER_ID + " TEXT PRIMARY KEY, "
                + KEY_COURSES_JSON + " TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so cached responses are lost until the next save fills them
        // in again.
        db.execSQL("DROP TABLE IF EXISTS " + MY_COURSES_TABLE);
        onCreate(db);
    }

    /**
     * Stores responseJson as the user's cached course list, replacing any earlier one.
     */
    public static void insertUpdateMyCoursesTable(String userId, Context context, String responseJson) {
        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, userId);
        values.put(KEY_COURSES_JSON, responseJson);
        try {
            // user_id is the primary key, so CONFLICT_REPLACE turns a second save for the same
            // user into an overwrite. A null responseJson breaks the NOT NULL rule, and that
            // SQLException is caught and printed instead of thrown.
            getInstance(context).getWritableDatabase().insertWithOnConflict(MY_COURSES_TABLE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The user's cached course list response, or "" when none is stored.
     */
    public static String getMyCoursesJsonFromDb(String userId, Context context) {
        Cursor cursor = getInstance(context).getReadableDatabase().query(MY_COURSES_TABLE, new String[]{KEY_COURSES_JSON},
                KEY_USER_ID + "=?", new String[]{userId}, null, null, null);
        try {
            // Only the first row is read, since the primary key allows at most one. The finally
            // block closes the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }
}
