/*
 * Points the shared neta DAO behaviour of AbstractNetaDao at the summer_campaign_neta table and
 * exposes the string createTable builds for it.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;

/**
 * サマーキャンペーンのネタテーブル操作クラス
 */
public final class SummerCampaignNetaDao extends AbstractNetaDao {

	/**
	 * Repeats the table literal instead of using TABLE_NAME, so both must be kept in step.
	 */
	public static final String CREATE_TABLE = createTable("summer_campaign_neta");

	private static final String TABLE_NAME = "summer_campaign_neta";
	public SummerCampaignNetaDao(Context context) {
		super(context);
	}

	@Override protected String getTableName() {
		return TABLE_NAME;
	}
}
