/*
 * Stores saved news articles in one SQLite table and turns rows back into RSSItem objects.
 * getInstance gives one shared helper per process, and it hands out a single writable connection
 * through openDatabase and closeDatabase. Those two calls count how many holders there are, so the
 * connection closes only when the last holder releases it. Each static data method opens the
 * connection first, does its work, then closes it. insertUpdateNews upserts by URL and returns the
 * row id, which loadNewsFromDb later uses to build the offline file path; deleteNewsItem removes
 * by id, and CheckIsNewsAlreadyInDBorNot looks up the id for a URL.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GalridexNewsDbHelper extends SQLiteOpenHelper {

    /**
     * Not final; it is read only in the constructor, so changing it after the shared helper exists
     * has no effect on that helper.
     */
    public static String GALRIDEX_DATABASE_NAME = "GalridexNewsDb";

    /**
     * Raising this makes onUpgrade drop and recreate the table, which discards every stored
     * article.
     */
    public static final int GALRIDEX_DATABASE_VERSION = 1;

    /**
     * Created lazily by the synchronized getInstance; every static method below goes through it.
     */
    private static GalridexNewsDbHelper sInstance;

    /**
     * Number of current holders of mDatabase; each openDatabase call must be matched by one
     * closeDatabase call or the connection either stays open or closes under a holder.
     */
    private int mOpenCounter = 0;

    private SQLiteDatabase mDatabase;

    public static final String GALRIDEX_NEWS_TABLE = "GalridexNewsTable";

    public static final String KEY_ID = "_id";

    public static final String KEY_NEWS_URL = "news_url";

    public static final String KEY_NEWS_DESCRIPTION = "news_description";

    public static final String KEY_NEWS_TITLE = "news_title";

    public static final String KEY_NEWS_DATE = "news_date";

    /**
     * Holds one of three formats that loadNewsFromDb decodes into cover-image data, not only a
     * pattern.
     */
    public static final String KEY_NEWS_CLEAN_REGEX = "news_clean_regex";

    public GalridexNewsDbHelper(Context context) {
        super(context, GALRIDEX_DATABASE_NAME, null, GALRIDEX_DATABASE_VERSION);
    }

    /**
     * The context matters only on the first call; later calls return the existing helper and
     * ignore their argument.
     */
    public static synchronized GalridexNewsDbHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new GalridexNewsDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        // Only the first holder obtains a connection; for two nested users the counter goes 1
        // (open), 2 (reuse), back to 1 (kept open), then 0 (closed).
        if (mOpenCounter == 1) {
            // Opening new database
            mDatabase = this.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            // Closing database
            if (mDatabase != null && mDatabase.isOpen()) {
                mDatabase.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every content column is NOT NULL, so a null field makes insert return -1 and makes
        // update throw.
        db.execSQL("CREATE TABLE "
                + GALRIDEX_NEWS_TABLE
                + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NEWS_URL + " TEXT NOT NULL,"
                + KEY_NEWS_DESCRIPTION + " TEXT NOT NULL,"
                + KEY_NEWS_TITLE + " TEXT NOT NULL,"
                + KEY_NEWS_CLEAN_REGEX + " TEXT NOT NULL,"
                + KEY_NEWS_DATE + " TEXT NOT NULL);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade keeps no data: the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + GALRIDEX_NEWS_TABLE);
        this.onCreate(db);
    }

    /**
     * Returns the _id of the row for newsUrl after writing it, or -1 when nothing was written or
     * any exception was caught.
     */
    public static int insertUpdateNews(Context con, String newsUrl, String description, String date, String title, String cleanRegex) {
        int newsId = -1;

        SQLiteDatabase db = getInstance(con).openDatabase();
        String where = KEY_NEWS_URL + "=?";
        String[] whereArgs = {newsUrl};
        // The URL is left out of the values so the update does not rewrite its own match key; it
        // is added only for the insert path.
        ContentValues newsValues = new ContentValues();

        newsValues.put(KEY_NEWS_DESCRIPTION, description);
        newsValues.put(KEY_NEWS_DATE, date);
        newsValues.put(KEY_NEWS_TITLE, title);
        newsValues.put(KEY_NEWS_CLEAN_REGEX, cleanRegex);


        try {
            db.beginTransaction();
            // update the existing row, or insert a new one if none matched
            long id = db.update(GALRIDEX_NEWS_TABLE, newsValues, where, whereArgs);
            // update returns a count of matched rows, so 0 means no row has this URL; after the
            // insert, id holds the new row id, or -1 on failure.
            if (id == 0) {
                newsValues.put(KEY_NEWS_URL, newsUrl);
                id = db.insert(GALRIDEX_NEWS_TABLE, null, newsValues);
            }
            if (id > 0) {
                String[] columns = {KEY_ID};
                // The id is read back by URL instead of from insert's result so the same path
                // serves updates; if several rows share the URL, the first returned one is used.
                Cursor cursor = db.query(GALRIDEX_NEWS_TABLE, columns, where, whereArgs, null, null, null);
                if (cursor != null && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    int idIndex = cursor.getColumnIndex(KEY_ID);
                    newsId = cursor.getInt(idIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Reached only without an exception; otherwise endTransaction rolls back both the
            // update and the insert.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            // Runs in finally so the open counter stays balanced even when the write fails.
            GalridexNewsDbHelper.getInstance(con).closeDatabase();
        }

        return newsId;
    }

    /**
     * Reads every row with no ORDER BY, so the list order is whatever SQLite returns.
     */
    public static ArrayList<RSSItem> loadNewsFromDb(Context con, String internal_dir) {
        ArrayList<RSSItem> newsList = new ArrayList<RSSItem>();


        String[] columns = {KEY_ID, KEY_NEWS_TITLE, KEY_NEWS_DATE, KEY_NEWS_DESCRIPTION, KEY_NEWS_URL, KEY_NEWS_CLEAN_REGEX};

        SQLiteDatabase db = getInstance(con).openDatabase();
        Cursor cursor = db.query(GALRIDEX_NEWS_TABLE, columns, null, null, null, null, null);
        if (cursor != null && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RSSItem newsItem = new RSSItem();
                newsItem.setDescription(cursor.getString(cursor.getColumnIndex(KEY_NEWS_DESCRIPTION)));
                newsItem.setPubdate(cursor.getString(cursor.getColumnIndex(KEY_NEWS_DATE)));
                newsItem.setTitle(cursor.getString(cursor.getColumnIndex(KEY_NEWS_TITLE)));
                newsItem.setLink(cursor.getString(cursor.getColumnIndex(KEY_NEWS_URL)));
                newsItem.setCleanRegex(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)));
                int index = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                // The offline path is built from the row id; for internal_dir "/files" and id 7 it
                // is "/files/7/7.html".
                newsItem.setOfflineUri(internal_dir + "/" + index + "/" + index + ".html");

                // Checked before the JSON case, so any value containing "true", a JSON one
                // included, takes this branch; the text after the first '#' becomes the id with a
                // fixed 600 by 400 size, so "true#abc" gives id "abc".
                if (cursor.getString(cursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)).contains("true")) {
                    newsItem.setCover(true);
                    String url = cursor.getString(cursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)).split("#")[1];
                    newsItem.setId(url);
                    newsItem.setImgHeight(600);
                    newsItem.setImgWidth(400);
                } else if (cursor.getString(cursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)).startsWith("{")) {
                    newsItem.setCover(true);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_NEWS_CLEAN_REGEX)));
                        newsItem.setId(json.getString("id"));
                        newsItem.setImgHeight(json.getInt("height"));
                        newsItem.setImgWidth(json.getInt("width"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    newsItem.setCover(false);
                }

                newsList.add(newsItem);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Reached on the empty-table path as well, keeping the counter balanced.
        GalridexNewsDbHelper.getInstance(con).closeDatabase();

        return newsList;

    }


    /**
     * Deletes by _id and returns true only when at least one row was removed; false also covers a
     * caught exception.
     */
    public static boolean deleteNewsItem(String newsid, Context con) {
        boolean success = false;

        SQLiteDatabase db = getInstance(con).openDatabase();

        try {
            db.beginTransaction();

            String[] whereArgs = new String[1];
            whereArgs[0] = newsid;
            int delete = db.delete(GALRIDEX_NEWS_TABLE, KEY_ID + " = ?", whereArgs);
            if (delete > 0) {
                success = true;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            GalridexNewsDbHelper.getInstance(con).closeDatabase();
        }

        return success;
    }

    /**
     * Returns the stored _id for newsUrl as text, or an empty string when no row has that URL; the
     * query is limited to one row.
     */
    public static String CheckIsNewsAlreadyInDBorNot(Context mcontext, String newsUrl) {

        SQLiteDatabase db = getInstance(mcontext).openDatabase();
        String[] columns = {KEY_ID, KEY_NEWS_URL};
        Cursor cursor = db.query(GALRIDEX_NEWS_TABLE, columns, KEY_NEWS_URL + " =?", new String[]{newsUrl}, null, null, null, "1");
        int id = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        }
        cursor.close();
        GalridexNewsDbHelper.getInstance(mcontext).closeDatabase();

        if (id != -1) {
            // For example, id 12 is returned as "12".
            return id + "";
        } else {
            return "";
        }
    }
}
