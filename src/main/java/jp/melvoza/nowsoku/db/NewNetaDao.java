/*
 * Binds the shared neta columns and mapping to the new_neta table; CREATE_TABLE runs in the
 * helper's onCreate.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;

/**
 * 新着のネタテーブル操作クラス
 */
public final class NewNetaDao extends AbstractNetaDao {

	private static final String TABLE_NAME = "new_neta";

	public static final String CREATE_TABLE = createTable(TABLE_NAME);

	public NewNetaDao(Context context) {
		super(context);
	}

	@Override protected String getTableName() {
		return TABLE_NAME;
	}
}
