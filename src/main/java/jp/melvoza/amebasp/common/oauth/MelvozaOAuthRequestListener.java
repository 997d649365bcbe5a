package jp.melvoza.amebasp.common.oauth;

/**
 * リクエストの結果を受け取るリスナー
 *
 * @param <T> 結果の型
 */
public interface MelvozaOAuthRequestListener<T> {

	/**
	 * リクエスト成功時に呼ばれる
	 * @param result 変換済みの結果
	 */
	public void onSuccess(T result);

	/**
	 * リクエスト失敗時に呼ばれる
	 * @param exception 失敗の原因
	 */
	public void onFailure(Throwable exception);
}
