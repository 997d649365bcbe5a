/*
 * Opens or creates the MelvozaOAuth.db file through SQLiteOpenHelper. On first creation it makes
 * the single OFFLINE_REQUEST_INFO table, whose columns hold a queued request's IDs, URL, method
 * code, serialized parameters and creation time.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * オフライン時のリクエストを保存するDB
 */
class MelvozaOAuthDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "MelvozaOAuth.db";

	private static final int DB_VERSION = 1;

	/** 列の順番は OfflineRequestInfoDao の insert と読み込みの位置に合わせる */
	private static final String CREATE_TABLE = "create table OFFLINE_REQUEST_INFO ("
			+ "_ID integer primary key autoincrement, MELVOZA_ID text, CLIENT_ID text, URL text,"
			+ " HTTP_METHOD integer, PARAMS blob, FILE_PARAMS blob, INPUT_DTO blob, CREATE_DATE integer)";

	public MelvozaOAuthDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file does not exist yet, so an
		// installed database keeps whatever table it already has.
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
