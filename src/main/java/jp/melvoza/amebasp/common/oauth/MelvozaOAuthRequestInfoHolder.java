/*
 * Process-wide singleton that keeps request info under generated IDs until the caller comes back
 * to claim it; both methods are synchronized on the holder, so threads can register and claim at
 * the same time.
 */
package jp.melvoza.amebasp.common.oauth;

import java.util.HashMap;
import java.util.Map;

/**
 * ログイン画面・ログアウト画面から戻るまでリクエスト情報を預かるクラス
 */
public class MelvozaOAuthRequestInfoHolder {

	private static final MelvozaOAuthRequestInfoHolder instance = new MelvozaOAuthRequestInfoHolder();

	/** 次に払い出すリクエストID */
	private long nextId = 0;

	private final Map<Long, MelvozaOAuthRequestInfo> requestInfoMap = new HashMap<Long, MelvozaOAuthRequestInfo>();

	private MelvozaOAuthRequestInfoHolder() {
	}

	public static MelvozaOAuthRequestInfoHolder getInstance() {
		return instance;
	}

	/**
	 * リクエスト情報を預かる
	 * @param requestInfo リクエスト情報
	 * @return リクエストID(0以上)
	 */
	public synchronized long regist(MelvozaOAuthRequestInfo requestInfo) {
		// Post-increment hands out the current value, so the first three registrations get IDs 0,
		// 1 and 2.
		long requestId = nextId++;
		requestInfoMap.put(requestId, requestInfo);
		return requestId;
	}

	/**
	 * 預かったリクエスト情報を取り出す
	 * @param requestId リクエストID
	 * @return リクエスト情報(ない場合はnull)
	 */
	public synchronized MelvozaOAuthRequestInfo getAndRemove(long requestId) {
		// Removing rather than reading lets each ID be claimed once; a second call with it returns
		// null.
		return requestInfoMap.remove(requestId);
	}
}
