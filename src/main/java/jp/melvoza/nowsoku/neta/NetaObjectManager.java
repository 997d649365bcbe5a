/*
 * Opens the app's SQLite database, which holds a favourites table of title and JSON text and a
 * frame table of five not-null columns. The constructor opens a writable connection at once, so
 * Android runs onCreate or onUpgrade before the constructor returns. destroy closes that shared
 * connection. onUpgrade calls its three steps in ascending order, and each step checks oldVersion
 * itself: from version 1 all three run, and from version 3 only the last runs.
 */
package jp.melvoza.nowsoku.neta;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import jp.melvoza.framework.http.HttpResponseConvertException;
import jp.melvoza.framework.http.json.JsonicParser;
import jp.melvoza.nowsoku.db.FavoriteNetaDao;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * DBマネージャ
 * 
 */
public class NetaObjectManager extends SQLiteOpenHelper {
	/** ログ用タグ文字列 */
	private static final String TAG = NetaObjectManager.class.getSimpleName();
	/** データベースバージョン */
	private static final int  DB_VER = 4;
	/** テーブル名 */
	private static final String DB_TABLENAME_FAVORITE = "T_neta_favorite";
	private static final String DB_TABLENAME_FRAME ="T_frame";
	/** 列名 */
	private static final String ID = "id";
	private static final String SORT_INDEX = "sortindex";
	private static final String DATA = "data";
	private static final String DB_TITLE = "title";
	private static final String DB_JSON = "json";
	private static final String LFLG = "lflg";
	private static final String FURL = "furl";
	/** SQLiteデータベース */
	private SQLiteDatabase mSqliteDatabase;
	private Application mApp;
	

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public NetaObjectManager(final Context context) {
		
		super(context, "DB_melvoza_nowsoku", null, DB_VER);
		
		// mApp must be set before getWritableDatabase below, because an upgrade from version 2 or
		// lower builds a FavoriteNetaDao from it inside onUpgrade.
		mApp = (Application) context.getApplicationContext();
		mSqliteDatabase = getWritableDatabase();
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Each table is created in its own try block, so a failure on the favourites table still
		// lets the frame table be created; errors are only logged.
		try {
			String sql = "create table " + DB_TABLENAME_FAVORITE + " (";
			sql += DB_TITLE + " text not null, ";
			sql += DB_JSON + " text not null)";
			db.execSQL(sql);
		}catch(Exception e) {
			DLog.d(TAG,e.getMessage());
		}
		try {
			String sql = "create table " + DB_TABLENAME_FRAME + " (";
			sql += ID + " text not null, ";
			sql += SORT_INDEX + " integer not null, ";
			sql += DATA + " text not null, ";
			sql += LFLG + " text not null, ";
			sql += FURL + " text not null)";
			db.execSQL(sql);
		} catch (Exception e) {
			DLog.d(TAG,e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onUpgrade(final SQLiteDatabase db,int oldVersion, final int newVersion) {
		onUpgrade1to2(db, oldVersion);
		onUpgrade2to3(db, oldVersion);
		onUpgrade3to4(db, oldVersion);
	}
	
	private void onUpgrade1to2(final SQLiteDatabase db, final int oldVersion) {
		if (oldVersion <= 1) {
			try {
				String sql = "create table " + DB_TABLENAME_FRAME + " (";
				sql += ID + " text not null, ";
				sql += SORT_INDEX + " integer not null, ";
				sql += DATA + " text not null, ";
				sql += LFLG + " text not null, ";
				sql += FURL + " text not null)";
				db.execSQL(sql);
			} catch (Exception e) {
				DLog.d(TAG,e.getMessage());
			}			
		}
	}
	
	private void onUpgrade2to3(final SQLiteDatabase db, final int oldVersion) {
		if (oldVersion <= 2) {
			// Every favourites row is read, its JSON is repaired, parsed into a NetaDto and
			// inserted through FavoriteNetaDao; a row that fails to parse is logged and skipped,
			// and the old rows stay in place.
			Cursor cur = db.query(DB_TABLENAME_FAVORITE, null, null, null, null, null, null);
			try {
				final int COL_JSON = cur.getColumnIndex(DB_JSON);
				final FavoriteNetaDao newDao = new FavoriteNetaDao(mApp);
				final JsonicParser parser = new JsonicParser();
				if (cur.moveToFirst()) {
					do {
						final String json = fixFavoriteJsonV1(cur.getString(COL_JSON));
						try {
							NetaDto entity = parser.convert(json, NetaDto.class);
							newDao.insert(entity);
						} catch (HttpResponseConvertException e1) {
							Log.e(TAG, "invalid json = " + json);
							e1.printStackTrace();
						}
					} while (cur.moveToNext());
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
	}


	/*
	 * お気に入りJSONの修正処理.
	 * commentCount以降のダブルクォートを空白に置き換える。
	 * 
	 */
	private static String fixFavoriteJsonV1(final String json) {
		// Keeps everything up to three characters past the key and turns each later double quote
		// into a space. Example: in {"commentCount":"5","a":"b"} the key starts at 2, the cut is
		// 2+12+3=17, and the tail becomes 5 , a : b }. With no key, indexOf gives -1 and the cut
		// falls at 14.
		final int pos = json.indexOf("commentCount");

		final StringBuilder sb = new StringBuilder(json.length());
		final int afterCommentCount = pos + "commentCount".length() + 3;
		sb.append(json.substring(0, afterCommentCount));
		sb.append(json.substring(afterCommentCount).replace('"', ' '));
		return sb.toString();
	}


	private void onUpgrade3to4(SQLiteDatabase db, int oldVersion) {
		if (oldVersion <= 3) {
			// Deletes every row of the frame table but keeps the table.
			db.delete(DB_TABLENAME_FRAME, null, null);
		}
	}

	public void destroy() {
		// Nulling the field makes a second destroy call do nothing.
		if (mSqliteDatabase != null) {
			mSqliteDatabase.close();
			mSqliteDatabase = null;
		}
	}
	

}
