/*
 * Stores frame images in the frame_image table, mapping seq, url and mark to and from
 * FrameImageDto. selectOrderBySeq returns every row in ascending seq order. selectCount counts
 * rows without loading them.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;
import android.database.DatabaseUtils;

import java.util.HashMap;
import java.util.List;

import jp.melvoza.framework.db.BaseDateDao;
import jp.melvoza.framework.db.SimpleCursor;
import jp.melvoza.nowsoku.dto.FrameImageDto;

/**
 * 枠画像テーブル操作クラス
 */
public final class FrameImageDao extends BaseDateDao<FrameImageDto> {

	private static final String TABLE_NAME = "frame_image";
	private static final String SEQ = "seq";
	private static final String URL = "url";
	private static final String MARK = "mark";

	public static final String CREATE_TABLE = createTable(TABLE_NAME, ""
			+ SEQ + " INTEGER,"
			+ URL + " TEXT,"
			+ MARK + " INTEGER");

	public FrameImageDao(Context context) {
		super(MelvozaNowDbHelper.getInstance(context));
	}

	@Override protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected FrameImageDto toEntity(SimpleCursor c) {
		FrameImageDto frame = new FrameImageDto();
		frame.setSeq(c.getInt(SEQ));
		frame.setUrl(c.getString(URL));
		frame.setMark(c.getInt(MARK));
		return frame;
	}

	@Override
	protected HashMap<String, Object> toMap(FrameImageDto frame) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(SEQ, frame.getSeq());
		map.put(URL, frame.getUrl());
		map.put(MARK, frame.getMark());
		return map;
	}

	/**
	 * seq順で全データ取得.
	 */
	public List<FrameImageDto> selectOrderBySeq() {
		// Ascending seq; rows with equal seq have no defined order.
		return selectAll(" ORDER BY " + SEQ);
	}

	public long selectCount() {
		// queryNumEntries runs a COUNT on the table through the helper field inherited from
		// BaseDateDao.
		return DatabaseUtils.queryNumEntries(mSQLiteOpenHelper.getReadableDatabase(), TABLE_NAME);
	}
}
