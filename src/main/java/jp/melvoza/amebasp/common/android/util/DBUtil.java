/*
 * Binds an array of Java values onto an SQLite statement, choosing the bind call from each value's
 * runtime type. Any other value is serialized into a BLOB.
 */
package jp.melvoza.amebasp.common.android.util;

import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.io.Serializable;

import jp.melvoza.amebasp.common.util.SerializationUtils;

/**
 * DBに関するユーティリティ
 */
public final class DBUtil {

	private DBUtil() {
	}

	/**
	 * 値をステートメントにバインドする。nullはNULL、数値は整数・実数、文字列は文字列、
	 * byte配列とそれ以外のSerializable(Map, RPCInputDto など)はBLOBとしてバインドする。
	 * @param stmt ステートメント
	 * @param args バインドする値(先頭が1番目)
	 */
	public static void bindObjectArray(SQLiteStatement stmt, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			// SQLite parameters are 1-based: args {"a", 5, null} bind "a" at 1, 5L at 2 and NULL
			// at 3.
			int position = i + 1;
			Object o = args[i];
			if (o == null) {
				stmt.bindNull(position);
			} else if (o instanceof String) {
				stmt.bindString(position, (String) o);
			} else if (o instanceof Integer || o instanceof Long) {
				stmt.bindLong(position, ((Number) o).longValue());
			} else if (o instanceof Float || o instanceof Double) {
				stmt.bindDouble(position, ((Number) o).doubleValue());
			} else if (o instanceof byte[]) {
				stmt.bindBlob(position, (byte[]) o);
			} else {
				// Other types, including Short, Boolean and Map, are serialized. A value that is
				// not Serializable fails the cast with ClassCastException, and a serialization
				// IOException becomes IllegalArgumentException.
				try {
					stmt.bindBlob(position, SerializationUtils.serialize((Serializable) o));
				} catch (IOException e) {
					throw new IllegalArgumentException("cannot serialize " + o.getClass().getName(), e);
				}
			}
		}
	}
}
