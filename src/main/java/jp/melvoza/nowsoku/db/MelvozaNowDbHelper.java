/*
 * Single process-wide helper for MelvozaNow.db that creates the app's tables. getInstance builds
 * it lazily under LOCK from the application context, so all DAOs share one helper and no activity
 * is held. onUpgrade only reruns onCreate, so existing tables are kept only where their CREATE
 * statement allows it, as the ha_blacklist and key_value statements do with IF NOT EXISTS.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * アプリのテーブルを持つDB. 旧DB(NetaObjectManager)の更新中にお気に入りを移すため、別ファイルにする.
 */
final class MelvozaNowDbHelper extends SQLiteOpenHelper {
	private static final Object LOCK = new Object();
	private static MelvozaNowDbHelper sInstance;
	private static final String DB_NAME = "MelvozaNow.db";
	/**
	 * Raising this makes existing databases run onUpgrade.
	 */
	private static final int DB_VERSION = 1;

	static MelvozaNowDbHelper getInstance(Context context) {
		synchronized (LOCK) {
			if (sInstance == null) {
				sInstance = new MelvozaNowDbHelper(context.getApplicationContext());
			}
			return sInstance;
		}
	}

	private MelvozaNowDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NewNetaDao.CREATE_TABLE);
		db.execSQL(PopularNetaDao.CREATE_TABLE);
		db.execSQL(FavoriteNetaDao.CREATE_TABLE);
		db.execSQL(SummerCampaignNetaDao.CREATE_TABLE);
		db.execSQL(FrameImageDao.CREATE_TABLE);
		db.execSQL(HaBlacklistDao.CREATE_TABLE);
		db.execSQL(KeyValueDao.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
