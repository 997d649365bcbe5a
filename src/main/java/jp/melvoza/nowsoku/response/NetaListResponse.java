/*
 * Holds one neta list result: how the list was obtained, its total count, the last update time,
 * the header text and the NetaDto entries, each reached through a plain getter and setter.
 */
package jp.melvoza.nowsoku.response;

import java.util.List;

import jp.melvoza.nowsoku.dto.NetaDto;

public class NetaListResponse {

	// ネタ結果リスト取得方法
	private String mResultType;

	// ネタ結果総件数
	private int mLength;

	// ネタの最終更新日時
	private String mLastUpdateDatetime;

	// ネタヘッダテキスト
	private String mHeaderText;

	// ネタ詳細情報群
	private List<NetaDto> mResultList;

	public String getResultType() {
		return mResultType;
	}

	public void setResultType(String resultType) {
		mResultType = resultType;
	}

	/**
	 * Set apart from mResultList, so nothing here keeps it equal to that list's size.
	 */
	public int getLength() {
		return mLength;
	}

	public void setLength(int length) {
		mLength = length;
	}

	public String getLastUpdateDatetime() {
		return mLastUpdateDatetime;
	}

	public void setLastUpdateDatetime(String lastUpdateDatetime) {
		mLastUpdateDatetime = lastUpdateDatetime;
	}

	public String getHeaderText() {
		return mHeaderText;
	}

	public void setHeaderText(String headerText) {
		mHeaderText = headerText;
	}

	public List<NetaDto> getResultList() {
		return mResultList;
	}

	public void setResultList(List<NetaDto> resultList) {
		mResultList = resultList;
	}

}
