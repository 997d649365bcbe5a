/*
 * Stores pending OAuth requests in the OFFLINE_REQUEST_INFO SQLite table and reads them back. Each
 * public method is synchronized on the DAO, opens its own database handle and closes it before
 * returning; writes run inside a transaction. Rows have an auto-numbered _ID and are filtered by
 * user ID and client ID, and the map and DTO columns are read back by deserializing blobs.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.melvoza.amebasp.common.android.util.DBUtil;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfo;
import jp.melvoza.amebasp.common.oauth.rpc.RPCInputDto;
import jp.melvoza.amebasp.common.util.SerializationUtils;

/**
 * The offline manager creates one DAO per client ID, so calls for the same client are serialized
 * through this object's monitor.
 */
class OfflineRequestInfoDao {

	private final MelvozaOAuthDBHelper helper;

	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 */
	public OfflineRequestInfoDao(final Context context) {
		this.helper = new MelvozaOAuthDBHelper(context);
	}

	/**
	 * 指定したIDに適合するデータを取得します.
	 * @param id ID
	 * @return 適合した場合、オフライン処理リクエスト情報、しない場合、null
	 */
	public synchronized MelvozaOAuthRequestInfo selectById(final int id) {
		// The handle is closed in finally, so the returned DTO depends on no open cursor or
		// database.
		final SQLiteDatabase db = this.helper.getReadableDatabase();
		try {
			final String sql = "select * from OFFLINE_REQUEST_INFO where _ID = ?";
			final String[] bindParams = new String[] {
					String.valueOf(id),	
			};
			
			Cursor cursor = db.rawQuery(sql, bindParams);
			try {
				final int count = cursor.getCount();
				// An ID with no row yields null rather than an exception.
				if (count != 0) {
					cursor.moveToFirst();
					// カーソルを抽出したDTOに変換
					return createDtoFromCursor(cursor);
					
				} else {
					return null;
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * 指定されたあめにゃID・クライアントIDのオフライン処理ID一覧を取得します.
	 * 
	 * @param melvozaId あめにゃID
	 * @param clientId クライアントID
	 * @return 見つかったID一覧
	 */
	public synchronized List<Integer> searchIdListByMelvozaIdAndClientId(
			final String melvozaId, final String clientId) {
		final SQLiteDatabase db = this.helper.getReadableDatabase();
		try {
			// CREATE_DATE holds the insert time in milliseconds, so retries run oldest first.
			final String sql = "select _ID from OFFLINE_REQUEST_INFO"
					+ " where MELVOZA_ID = ?"
					+ " and CLIENT_ID = ?"
					+ " order by CREATE_DATE";
			final String[] bindParams = new String[] {
					melvozaId,
					clientId,
			};
			Cursor cursor = db.rawQuery(sql, bindParams);
			try {
				final int count = cursor.getCount();
				if (count == 0) {
					// When nothing matches, this returns an immutable empty list, never null.
					return Collections.emptyList();
				}
				cursor.moveToFirst();
				
				final List<Integer> resultList = new ArrayList<Integer>(count);
				// Reads exactly count rows, advancing after each one; column 0 is _ID.
				for (int i=0; i<count; i++) {
					resultList.add(cursor.getInt(0));
					cursor.moveToNext();
				}
				return resultList;
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * データを登録します.
	 * @param melvozaId あめにゃID
	 * @param requestInfo リクエスト情報
	 */
	public synchronized void insert(final String melvozaId, final MelvozaOAuthRequestInfo requestInfo) {
		final SQLiteDatabase db = this.helper.getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				// This is a positional insert, so the nine values must follow the table's column
				// order, which createDtoFromCursor also depends on.
				final String sql = "insert into OFFLINE_REQUEST_INFO"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
				final SQLiteStatement stmt = db.compileStatement(sql);
				try {
					// null in the first slot lets SQLite assign the _ID.
					final Object[] params = new Object[] {
						null,	// ID（自動採番）
						melvozaId,
						requestInfo.oauthManager.getClientId(),
						requestInfo.url,
						requestInfo.httpMethod,
						requestInfo.parameterMap,
						requestInfo.fileParameterMap,
						requestInfo.inputDto,
						System.currentTimeMillis(),	// 作成日時
					};
					DBUtil.bindObjectArray(stmt, params);
					stmt.executeInsert();
				} finally {
					stmt.close();
				}
				// The transaction is marked successful only after executeInsert returns; if it
				// throws, endTransaction rolls it back.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * 指定したIDのデータを削除します.
	 * @param id ID
	 */
	public synchronized void deleteById(final int id) {
		final SQLiteDatabase db = this.helper.getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				final String sql = "delete from OFFLINE_REQUEST_INFO where _ID = ?";
				final SQLiteStatement stmt = db.compileStatement(sql);
				try {
					final Object[] params = new Object[] {
						id,	
					};
					DBUtil.bindObjectArray(stmt, params);
					// Deleting an ID that is already gone removes nothing and raises no error.
					stmt.execute();
				} finally {
					stmt.close();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * カーソルをDTOに変換します.
	 * 
	 * @param cursor カーソル
	 * @return 抽出データ
	 */
	@SuppressWarnings("unchecked")
	private MelvozaOAuthRequestInfo createDtoFromCursor(final Cursor cursor) {
		// Any failure, such as a blob that deserializes to an unexpected type, is rethrown as an
		// unchecked exception.
		try {
			// Reading starts at column 3, skipping the ID, MELVOZA_ID and CLIENT_ID columns. Columns
			// 3–7 follow the insert order: URL, method, parameters, files, RPC input.
			int idx = 3;
			final String url = cursor.getString(idx++);
			final int httpMethod = cursor.getInt(idx++);
			final Map<String, String> parameterMap
					= (Map<String, String>) SerializationUtils.deserialize(cursor.getBlob(idx++));
			final Map<String, byte[]> fileParameterMap
					= (Map<String, byte[]>) SerializationUtils.deserialize(cursor.getBlob(idx++));
			final RPCInputDto inputDto
					= (RPCInputDto) SerializationUtils.deserialize(cursor.getBlob(idx++));

			// The manager and listener are left null; the retry code builds a new request with its
			// own.
			final MelvozaOAuthRequestInfo dto = new MelvozaOAuthRequestInfo(
					null,	// 不要
					url,
					httpMethod,
					parameterMap,
					fileParameterMap,
					inputDto,
					null,	// 不要
					null);	// 不要
			return dto;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
