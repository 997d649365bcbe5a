/*
 * Maps NetaDto to and from a neta table row for subclasses that supply only a table name.
 * createTable builds the shared column list, toMap flattens an entity for writing and toEntity
 * rebuilds it from a cursor. The picture flag is stored as 0 or 1, and the params list is stored
 * as JSONIC-encoded text, or NULL when absent. selectByType and selectByUrl build parameterised
 * WHERE clauses for the base class's select.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import jp.melvoza.framework.db.BaseDateDao;
import jp.melvoza.framework.db.SimpleCursor;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.dto.NetaParams;
import net.arnx.jsonic.JSON;
import net.arnx.jsonic.TypeReference;

/**
 * ネタテーブル操作の共通クラス. params はJSON文字列で保存する.
 */
public abstract class AbstractNetaDao extends BaseDateDao<NetaDto> {

	/**
	 * Column names; toEntity and toMap must stay in step with createTable.
	 */
	private static final String TYPE = "type";
	private static final String TITLE = "title";
	private static final String PICTURE_FLAG = "picture_flag";
	private static final String URL = "url";
	private static final String COMMENT_COUNT = "comment_count";
	private static final String TOTAL_COMMENT_COUNT = "total_comment_count";
	private static final String LAST_UPDATE_DATETIME = "last_update_datetime";
	private static final String PARAMS = "params";

	public AbstractNetaDao(Context context) {
		super(MelvozaNowDbHelper.getInstance(context));
	}

	protected static String createTable(String tableName) {
		return createTable(tableName, ""
				+ TYPE + " INTEGER,"
				+ TITLE + " TEXT,"
				+ PICTURE_FLAG + " INTEGER,"
				+ URL + " TEXT,"
				+ COMMENT_COUNT + " INTEGER,"
				+ TOTAL_COMMENT_COUNT + " INTEGER,"
				+ LAST_UPDATE_DATETIME + " TEXT,"
				+ PARAMS + " TEXT");
	}

	@Override
	protected NetaDto toEntity(SimpleCursor c) {
		NetaDto neta = new NetaDto();
		neta.setType(c.getInt(TYPE));
		neta.setTitle(c.getString(TITLE));
		// Any nonzero value reads as true.
		neta.setPictureFlag(c.getInt(PICTURE_FLAG) != 0);
		neta.setUrl(c.getString(URL));
		neta.setCommentCount(c.getInt(COMMENT_COUNT));
		neta.setTotalCommentCount(c.getInt(TOTAL_COMMENT_COUNT));
		neta.setLastUpdateDatetime(c.getString(LAST_UPDATE_DATETIME));
		String params = c.getString(PARAMS);
		// A NULL column leaves params unset instead of decoding it.
		if (params != null) {
			// The anonymous TypeReference keeps the generic type, so the elements decode as
			// NetaParams.
			neta.setParams(JSON.decode(params, new TypeReference<List<NetaParams>>() {}));
		}
		return neta;
	}

	@Override
	protected HashMap<String, Object> toMap(NetaDto neta) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(TYPE, neta.getType());
		map.put(TITLE, neta.getTitle());
		map.put(PICTURE_FLAG, neta.isPictureFlag() ? 1 : 0);
		map.put(URL, neta.getUrl());
		map.put(COMMENT_COUNT, neta.getCommentCount());
		map.put(TOTAL_COMMENT_COUNT, neta.getTotalCommentCount());
		map.put(LAST_UPDATE_DATETIME, neta.getLastUpdateDatetime());
		// Null params become SQL NULL, which toEntity then skips.
		map.put(PARAMS, neta.getParams() != null ? JSON.encode(neta.getParams()) : null);
		return map;
	}

	/**
	 * 指定のタイプのネタを取得.
	 */
	public List<NetaDto> selectByType(int... types) {
		// One placeholder per type, e.g. types 3 and 5 give "type IN (?,?)" with args {"3","5"}.
		StringBuilder where = new StringBuilder(TYPE + " IN (");
		String[] args = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			where.append(i > 0 ? ",?" : "?");
			args[i] = Integer.toString(types[i]);
		}
		where.append(")");
		return select(where.toString(), args);
	}

	/**
	 * URLが一致するネタを取得.
	 */
	public List<NetaDto> selectByUrl(String url) {
		return select(URL + " = ?", new String[] { url });
	}
}
