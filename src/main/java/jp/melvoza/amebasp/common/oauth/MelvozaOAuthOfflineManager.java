package jp.melvoza.amebasp.common.oauth;

/**
 * オフライン時のリクエストを保存し、オンラインになったら再送するクラス
 */
public interface MelvozaOAuthOfflineManager {

	/**
	 * 保存したリクエストを再送する
	 * @param oauthManager 再送に使うマネージャー
	 */
	public void retryOfflineRequest(MelvozaOAuthManager oauthManager);

	/**
	 * リクエストを保存する
	 * @param requestInfo リクエスト情報
	 */
	public void registRequestInfo(MelvozaOAuthRequestInfo requestInfo);

	/**
	 * 再送が終わるまで待つ
	 */
	public void waitForRetryComplete();
}
