/*
 * Opens the WebView's own SQLite file through SQLiteOpenHelper, taking its file name and version
 * from non-public static fields of WebViewDatabase, which are read once by reflection when the
 * class loads.
 */
package jp.melvoza.amebasp.common.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.webkit.WebViewDatabase;

import java.lang.reflect.Field;

/**
 * WebViewのDatabaseのDB定義(hide)扱いのため、Reflection経由で取得します。
 */
public class WebViewDBHelper extends SQLiteOpenHelper {
    private static final String TAG = WebViewDBHelper.class.getSimpleName();
    // Reflection経由で取得するDBファイル名とバージョン
    //CHECKSTYLE:OFF
    private static String databaseFileValue = null;
    /**
     * Stays 1 when the reflected version field cannot be read or holds null.
     */
    private static int databaseVersionValue = 1;
    //CHECKSTYLE:ON

    static {
        try {
            Field field = WebViewDatabase.class.getDeclaredField("DATABASE_FILE");
            field.setAccessible(true);
            // Static fields are read with a null receiver; if any step throws, the catch leaves
            // the name null and the version at its default.
            databaseFileValue = (String) field.get(null);

            field = WebViewDatabase.class.getDeclaredField("DATABASE_VERSION");
            field.setAccessible(true);
            Integer v = (Integer) field.get(null);
            databaseVersionValue = v != null ? v : 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public WebViewDBHelper(final Context context) {
        super(context, databaseFileValue, null, databaseVersionValue);
    }

    /**
     * Left empty, so this helper never creates or migrates tables and queries rely on the tables
     * already being there.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // NOPな実装とします。
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // NOPな実装とします。
    }
}
