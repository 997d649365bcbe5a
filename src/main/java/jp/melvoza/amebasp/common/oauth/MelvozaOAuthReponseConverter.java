package jp.melvoza.amebasp.common.oauth;

/**
 * レスポンスの本文を結果オブジェクトに変換するクラス
 *
 * @param <T> 結果の型
 */
public interface MelvozaOAuthReponseConverter<T> {

	/**
	 * レスポンスの本文を変換する
	 * @param responseStr レスポンスの本文
	 * @return 結果オブジェクト
	 * @throws Exception 変換に失敗した場合
	 */
	public T convert(String responseStr) throws Exception;
}
