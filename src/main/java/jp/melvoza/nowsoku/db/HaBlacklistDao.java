/*
 * Keeps two lists of names, models and devices, in one table and tells them apart by the kind
 * column. setModels and setDevices only append rows, so replacing a list needs deleteAll first,
 * and deleteAll clears both kinds. The getters return an empty list when nothing is stored, with
 * no guaranteed order.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * ハードウェアアクセラレータを無効にする機種(Build.MODEL)・端末(Build.DEVICE)のリスト.
 */
public final class HaBlacklistDao {

	private static final String TABLE_NAME = "ha_blacklist";
	private static final String KIND = "kind";
	private static final String NAME = "name";
	/**
	 * Values written to the kind column.
	 */
	private static final String KIND_MODEL = "model";
	private static final String KIND_DEVICE = "device";

	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY NOT NULL," + KIND + " TEXT," + NAME + " TEXT)";

	private final MelvozaNowDbHelper mHelper;

	public HaBlacklistDao(Context context) {
		mHelper = MelvozaNowDbHelper.getInstance(context);
	}

	public void deleteAll() {
		mHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
	}

	public void setModels(List<String> models) {
		insert(KIND_MODEL, models);
	}

	public void setDevices(List<String> devices) {
		insert(KIND_DEVICE, devices);
	}

	public List<String> getModels() {
		return select(KIND_MODEL);
	}

	public List<String> getDevices() {
		return select(KIND_DEVICE);
	}

	private void insert(String kind, List<String> names) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// The whole list goes in one transaction, so a failure part way leaves none of it stored.
		db.beginTransaction();
		try {
			for (String name : names) {
				db.execSQL("INSERT INTO " + TABLE_NAME + "(" + KIND + "," + NAME + ") VALUES (?,?)",
						new Object[] { kind, name });
			}
			// Without this mark, endTransaction rolls back every insert.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private List<String> select(String kind) {
		List<String> names = new ArrayList<String>();
		Cursor c = mHelper.getReadableDatabase().rawQuery(
				"SELECT " + NAME + " FROM " + TABLE_NAME + " WHERE " + KIND + " = ?", new String[] { kind });
		try {
			while (c.moveToNext()) {
				// Column 0 is name, the only selected column.
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return names;
	}
}
