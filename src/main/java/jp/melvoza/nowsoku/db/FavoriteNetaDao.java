/*
 * Binds the shared neta columns and mapping to the favorite_neta table; CREATE_TABLE runs in the
 * helper's onCreate.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;

/**
 * お気に入りのネタテーブル操作クラス
 */
public final class FavoriteNetaDao extends AbstractNetaDao {

	private static final String TABLE_NAME = "favorite_neta";

	public static final String CREATE_TABLE = createTable(TABLE_NAME);

	public FavoriteNetaDao(Context context) {
		super(context);
	}

	@Override protected String getTableName() {
		return TABLE_NAME;
	}
}
