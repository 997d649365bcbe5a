/*
 * Binds the shared neta columns and mapping to the popular_neta table; CREATE_TABLE runs in the
 * helper's onCreate.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;

/**
 * 人気のネタテーブル操作クラス
 */
public final class PopularNetaDao extends AbstractNetaDao {

	private static final String TABLE_NAME = "popular_neta";

	public static final String CREATE_TABLE = createTable(TABLE_NAME);

	public PopularNetaDao(Context context) {
		super(context);
	}

	@Override protected String getTableName() {
		return TABLE_NAME;
	}
}
