/*
 * Creates and opens the local SQLite database with three tables. One is a kaomoji history keyed by
 * the kaomoji text. The other two are emoji tables (history and ranking) with the same columns,
 * keyed by URL, each row holding a bitmap blob and an update date. Callers share one helper
 * through the synchronized getInstance. onCreate builds all tables in one transaction, and
 * onUpgrade simply reruns it.
 */
package jp.melvoza.nowsoku.keyboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LocalDBHelper extends SQLiteOpenHelper {

    @SuppressWarnings("unused")
    private static final String TAG = LocalDBHelper.class.getSimpleName();

    private static final String DB_NAME = "ameblo_local.db";
    private static final int DB_VERSION = 4;

    /**
     * Created lazily by the first getInstance call, which holds the context from that call;
     * contexts passed on later calls are ignored.
     */
    private static LocalDBHelper sHelper;

    /**
     * constructor.
     * 
     * @param context
     *            Context
     */
    public LocalDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * DB初期化.
     * 
     * @param context
     *            Context
     * @return instance
     */
    public static synchronized LocalDBHelper getInstance(Context context) {
        if (null == sHelper) {
            sHelper = new LocalDBHelper(context);
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // All three CREATE statements share this transaction: if any execSQL throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every table created so
        // far.
        db.beginTransaction();
        try {
            //顔文字
            db.execSQL(""
                + "CREATE TABLE IF NOT EXISTS KAOMOJI_HISTORY ( "
                + "KAOMOJI TEXT NOT NULL, "
                + "MELVOZA_ID TEXT NOT NULL, "
                + "UPDATE_DATE DATE NOT NULL, "
                + "PRIMARY KEY (KAOMOJI) )"
            );
            //みんなの絵文字（使用済み）
            db.execSQL(""
                + "CREATE TABLE IF NOT EXISTS MINNANO_EMOJI_HISTORY ( "
                + "URL TEXT NOT NULL, "
                + "ID TEXT NOT NULL, "
                + "MELVOZA_ID TEXT NOT NULL, "
                + "PATH TEXT NOT NULL, "
                + "TITLE TEXT NOT NULL, "
                + "BITMAP BLOB NOT NULL, "
                + "UPDATE_DATE DATE NOT NULL, "
                + "PRIMARY KEY (URL) )"
            );
            //みんなの絵文字（使用ランキング）
            db.execSQL(""
                + "CREATE TABLE IF NOT EXISTS MINNANO_EMOJI_RANKING ( "
                + "URL TEXT NOT NULL, "
                + "ID TEXT NOT NULL, "
                + "MELVOZA_ID TEXT NOT NULL, "
                + "PATH TEXT NOT NULL, "
                + "TITLE TEXT NOT NULL, "
                + "BITMAP BLOB NOT NULL, "
                + "UPDATE_DATE DATE NOT NULL, "
                + "PRIMARY KEY (URL) )"
            );

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Because every statement uses CREATE TABLE IF NOT EXISTS, an upgrade from any older
        // version only adds missing tables; existing tables keep their old columns and rows.
        onCreate(db);

    }

}
