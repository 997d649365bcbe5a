/*
 * Reads the cookies table of the database that WebViewDBHelper opens and returns either its
 * distinct domains or every cookie grouped by domain and then by name. Each method opens a
 * readable database for the call, walks the cursor by row count, and closes the cursor and then
 * the database in finally blocks, so no connection is held between calls. Both methods are
 * synchronized on the instance, so two calls on one DAO never read at the same time.
 */
package jp.melvoza.amebasp.common.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView用のCookieをWebViewDatabaseから直接読み取るクラスです。
 */
public class WebViewCookieDao {

    /**
     * WebViewのCookieを格納したWebViewDatabase
     */
    private final WebViewDBHelper helper;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public WebViewCookieDao(final Context context) {
        // Each DAO owns its own helper, and the database file it opens is the one the helper found
        // by reflection.
        helper = new WebViewDBHelper(context);
    }

    /**
     * 格納されているドメインのリストを取得します。
     *
     * @return ドメインのリスト
     */
    public synchronized List<String> getAllDomain() {
        // Stays null only until rows exist; an empty table returns an immutable empty list before
        // this is assigned.
        List<String> ret = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            // distinct collapses a domain with several cookies into one entry, e.g. three rows for
            // one domain give one string.
            Cursor cursor = db.rawQuery("select distinct domain from cookies", null);
            try {
                int count = cursor.getCount();
                if (count == 0) {
                    return Collections.emptyList();
                }

                int i = 0;
                cursor.moveToFirst();
                ret = new ArrayList<String>(count);
                // Rows are counted with getCount rather than by testing moveToNext, so the cursor
                // advances exactly count times.
                while (i < count) {
                    int f = 0;
                    // Column#0
                    ret.add(cursor.getString(f++));

                    i++;
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } finally {
            // Runs after the cursor is closed and even if reading a row throws, so the connection
            // is always released.
            db.close();
        }
        return ret;
    }

    /**
     * WebViewに格納されているCookieを取得します。
     *
     * @return <ドメイン名, <クッキー名, <キー、バリュー>>>
     */
    public synchronized Map<String, Map<String, Map<String, Object>>> getAllCookieDetail() {
        Map<String, Map<String, Map<String, Object>>> ret = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            // Columns are read by position f in this SELECT order, so changing the column list
            // means changing the reads below.
            Cursor cursor = db.rawQuery("select domain,name,value,path,expires,secure from cookies", null);
            try {
                int count = cursor.getCount();
                if (count == 0) {
                    // An immutable empty map, unlike the mutable empty map returned when a
                    // SQLiteException is caught.
                    return Collections.emptyMap();
                }

                int i = 0;
                cursor.moveToFirst();
                ret = new HashMap<>();
                while (i < count) {
                    int f = 0;
                    // Column#0
                    String domain = cursor.getString(f++);
                    // Column#1
                    String name = cursor.getString(f++);
                    // Column#2
                    String value = cursor.getString(f++);
                    // Column#3
                    String path = cursor.getString(f++);
                    // Column#4
                    String expiresStr = cursor.getString(f++);
                    Long expires = null;
                    if (expiresStr != null) {
                        // A null expires stays null; non-numeric text throws NumberFormatException
                        // to the caller, since only SQLiteException is caught.
                        expires = Long.parseLong(expiresStr);
                    }
                    // Column#5
                    int secure = cursor.getInt(f++);
                    // All rows with the same domain share one inner map keyed by cookie name.
                    Map<String, Map<String, Object>> m = ret.get(domain);
                    if (m == null) {
                        m = new HashMap<>();
                        ret.put(domain, m);
                    }
                    Map<String, Object> mv = new HashMap<>();
                    mv.put("value", value);
                    mv.put("path", path);
                    mv.put("expires", expires);
                    mv.put("secure", secure);
                    // A later row with the same domain and name replaces the earlier one, e.g. two
                    // rows named sid keep only the last read.
                    m.put(name, mv);

                    i++;
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (SQLiteException e) {
            // A SQLite failure in the query or row reading gives an empty mutable map; the finally
            // block still closes the database.
            return new HashMap<>();
        } finally {
            db.close();
        }
        return ret;
    }
}
