/*
 * Persists string values by key in the key_value table; the only key used is the post count, kept
 * as decimal text. put overwrites any existing value, and get returns null for a missing key.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;
import android.database.Cursor;

/**
 * キーと値を保存するテーブル操作クラス
 */
public final class KeyValueDao {

	private static final String TABLE_NAME = "key_value";
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private static final String KEY_POST_COUNT = "post_count";

	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(" + KEY + " TEXT PRIMARY KEY NOT NULL," + VALUE + " TEXT)";

	private final MelvozaNowDbHelper mHelper;

	public KeyValueDao(Context context) {
		mHelper = MelvozaNowDbHelper.getInstance(context);
	}

	/**
	 * 投稿数. 未保存の場合は0.
	 */
	public int getPostCount() {
		String value = get(KEY_POST_COUNT);
		// A missing row reads as 0; a stored value that is not an integer throws
		// NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value);
	}

	public void setPostCount(int count) {
		put(KEY_POST_COUNT, Integer.toString(count));
	}

	private String get(String key) {
		Cursor c = mHelper.getReadableDatabase().rawQuery(
				"SELECT " + VALUE + " FROM " + TABLE_NAME + " WHERE " + KEY + " = ?", new String[] { key });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void put(String key, String value) {
		mHelper.getWritableDatabase().execSQL(
				"INSERT OR REPLACE INTO " + TABLE_NAME + "(" + KEY + "," + VALUE + ") VALUES (?,?)",
				new Object[] { key, value });
	}
}
