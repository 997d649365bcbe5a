/*
 * Opens the single SQLite database that holds the tracking log table, creating the table from the
 * DAO's statement the first time the database is used.
 */
package jp.melvoza.nowsoku.tracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class MelvozaPatriotLogDbHelper extends SQLiteOpenHelper {
    public static final String TAG = MelvozaPatriotLogDbHelper.class.getSimpleName();
    private static final Object LOCK = new Object();
    public static final boolean DEBUG = false;
    private static MelvozaPatriotLogDbHelper sInstance;
    private static final String DB_NAME = "MelvozaPatriot.db";
    private static final int DB_VERSION = 1;

    /**
     * Lazily creates one shared helper under LOCK and keeps only the application context, so every
     * DAO uses the same connection helper no matter which Context it was given.
     */
    static MelvozaPatriotLogDbHelper getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new MelvozaPatriotLogDbHelper(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private MelvozaPatriotLogDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MelvozaPatriotLogDao.CREATE_TABLE);
    }

    /**
     * Upgrading re-runs the creation statement instead of migrating existing rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

}
