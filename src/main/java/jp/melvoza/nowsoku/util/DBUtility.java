/*
 * Binds an array of Java values to an SQLiteStatement, mapping each value's runtime type to the
 * matching bind call.
 */
package jp.melvoza.nowsoku.util;

import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * DBに関するUtilityクラス。
 */
public final class DBUtility {

    /**
     * private コンストラクタ。
     */
    private DBUtility() {
        // do nothing.
    }

    /**
     * パラメータオブジェクトをステートメントにバインドする.
     *
     * @param ss ステートメント
     * @param position バインド位置(1始まり)
     * @param o バインドする値
     */
    private static void bindObject(SQLiteStatement ss, int position, Object o) {
        // The type checks run in a fixed order. Integer and Long bind as long, Float and Double as
        // double, Boolean as 1 or 0, and Date as epoch milliseconds. Other types, such as Short or
        // Byte, fall through to toString and bind as text.
        if (o == null) {
            ss.bindNull(position);
        } else if (o instanceof String) {
            ss.bindString(position, (String) o);
        } else if (o instanceof Integer || o instanceof Long) {
            ss.bindLong(position, ((Number) o).longValue());
        } else if (o instanceof Float || o instanceof Double) {
            ss.bindDouble(position, ((Number) o).doubleValue());
        } else if (o instanceof Boolean) {
            final boolean b = ((Boolean) o).booleanValue();
            ss.bindLong(position, b ? 1 : 0);
        } else if (o instanceof Date) {
            ss.bindLong(position, ((Date) o).getTime());
        } else if (o instanceof byte[]) {
            ss.bindBlob(position, (byte[]) o);
        } else {
            ss.bindString(position, o.toString());
        }
    }

    /**
     * パラメータオブジェクトをステートメントにバインドする.
     *
     * @param ss ステートメント
     * @param args バインドする値の配列
     */
    public static void bindObjectArray(SQLiteStatement ss, Object[] args) {
        // Array index i goes to SQLite position i + 1, because statement parameters start at 1.
        // For example, args[0] fills the first "?".
        for (int i = 0; i < args.length; i++) {
            bindObject(ss, i + 1, args[i]);
        }
    }

}
