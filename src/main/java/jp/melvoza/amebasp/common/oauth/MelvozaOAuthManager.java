package jp.melvoza.amebasp.common.oauth;

import java.io.InputStream;
import java.util.Map;

import jp.melvoza.amebasp.common.game.AccountMode;

/**
 * アメーバOAuthを操作するためのインターフェース
 *
 */
public interface MelvozaOAuthManager {

	/**
	 * 認証なしJSONRPCを実行する
	 * @param url リクエスト先のURL
	 * @param methodName いずれかのサービスを選択するためのパラメーター
	 * @param listener リクエストリスナー
	 * @param args リクエスト時の引数
	 */
	public void sendRPCRequestWithoutAuthority(String url, String methodName, MelvozaOAuthRequestListener listener,
			Object... args);

	/**
	 * JSONRPCを実行する
	 * @param url リクエスト先のURL
	 * @param methodName いずれかのサービスを選択するためのパラメーター
	 * @param secure_rpc セキュアでのRPCかどうか
	 * @param listener リクエストリスナー
	 * @param args リクエスト時の引数
	 */
	public void sendRPCRequest(String url, String methodName, boolean secure_rpc, MelvozaOAuthRequestListener listener,
			Object... args);

	/**
	 * 認証なしリクエストを実行する
	 * @param url リクエストURL
	 * @param getParams GETのリクエストパラメータ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendGetRequestWithoutAuthority(String url, Map<String, String> getParams,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter);

	/**
	 * 認証なしリクエストを実行する
	 * @param url リクエストURL
	 * @param postParams POSTのリクエストパラメータ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendPostRequestWithoutAuthority(String url, Map<String, String> postParams,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param getParams GETのリクエストパラメータ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendGetRequest(String url, Map<String, String> getParams, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param postParams POSTのリクエストパラメータ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendPostRequest(String url, Map<String, String> postParams, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param postParams PUTのリクエストパラメータ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendPutRequest(String url, Map<String, String> postParams, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter);

	/**
	 * デリートリクエストを実行する
	 * @param url リクエストURL
	 * @param deleteParams DELETEのリクエストパラメータ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendDeleteRequest(String url, Map<String, String> deleteParams, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param postParams パラメータ
	 * @param postByteArray 送信するbyte配列
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendPutRequestByByteArray(String url, Map<String, String> postParams, byte[] postByteArray,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param postParams パラメータ
	 * @param uploadFileByteArrayMap 送信するbyte配列
	 * @param fileKeyItemName リクエストパラメータ
	 * @param uploadFileName ファイル名
	 * @param uploadFileMimeType MIMEタイプ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendMultipartRequestByByteArray(String url, Map<String, String> postParams,
			Map<String, byte[]> uploadFileByteArrayMap, String fileKeyItemName, String uploadFileName,
			String uploadFileMimeType, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param postParams パラメータ
	 * @param uploadFileByteArrayMap 送信するbyte配列
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendMultipartRequestByByteArray(String url, Map<String, String> postParams,
			Map<String, byte[]> uploadFileByteArrayMap, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param postParams パラメータ
	 * @param postInputStream InputStream
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendPutRequestByInputStream(String url, Map<String, String> postParams, InputStream postInputStream,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param postParams パラメータ
	 * @param uploadFileNameInputStreamMap InputStream
	 * @param fileKeyItemName リクエストパラメータ
	 * @param uploadFileName ファイル名
	 * @param uploadFileMimeType MIMEタイプ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendMultipartRequestByInputStream(String url, Map<String, String> postParams,
			Map<String, InputStream> uploadFileNameInputStreamMap, String fileKeyItemName, String uploadFileName,
			String uploadFileMimeType, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param url リクエストURL
	 * @param postParams パラメータ
	 * @param uploadFileNameInputStreamMap InputStream
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendMultipartRequestByInputStream(String url, Map<String, String> postParams,
			Map<String, InputStream> uploadFileNameInputStreamMap, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する（オフライン時はリトライ）
	 * @param url リクエストURL
	 * @param postParams パラメータ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendPostRequestWithOfflineRetry(String url, Map<String, String> postParams,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する（オフライン時はリトライ）
	 * @param url リクエストURL
	 * @param getParams パラメータ
	 * @param listener リクエストリスナー
	 * @param responseConverter レスポンスの変換クラス
	 */
	public void sendGetRequestWithOfflineRetry(String url, Map<String, String> getParams,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter);

	/**
	 * リクエストを実行する
	 * @param requestInfo リクエスト情報
	 */
	public void sendRequest(MelvozaOAuthRequestInfo requestInfo);

	/**
	 * コールバック(成功時)
	 * @param listener リクエストリスナー
	 * @param parameter 結果オブジェクト
	 */
	public void callListenerOnSuccess(MelvozaOAuthRequestListener listener, Object parameter);

	/**
	 * コールバック(失敗時)
	 * @param listener リクエストリスナー
	 * @param throwable 例外オブジェクト
	 */
	public void callListenerOnFailure(MelvozaOAuthRequestListener listener, Throwable throwable);

	/**
	 * サービスインタフェースから実装クラスのオブジェクトを利用できるようにするためにプロキシを作成する。
	 * 認証を伴うリクエストを実行できる。
	 * @param serviceClass サービスクラス
	 * @param url リクエスト先のURL
	 * @param secure_rpc セキュアでのRPCかどうか
	 * @param listener リクエストリスナー
	 */
	public <T> T createRPCProxy(Class<T> serviceClass, String url, boolean secure_rpc,
			MelvozaOAuthRequestListener listener) throws IllegalArgumentException;

	/**
	 * サービスインタフェースから実装クラスのオブジェクトを利用できるようにするためにプロキシを作成する。
	 * 認証なしリクエストを実行する。
	 * @param serviceClass サービスクラス
	 * @param url リクエスト先のURL
	 * @param listener リクエストリスナー
	 */
	public <T> T createRPCProxyWithoutAuthority(Class<T> serviceClass, String url, MelvozaOAuthRequestListener listener)
			throws IllegalArgumentException;

	/**
	 * マネージャーに設定したOAuth情報を削除する
	 */
	public void deleteOAuthToken();

	/**
	 * コードからアクセストークンを設定する
	 * @param code コード
	 */
	public void setOAuthTokenByCode(String code);

	/**
	 * アクセストークンをプロパティ設定する
	 * @param cookie_url CookieのURL
	 * @param cookie_key Cookieのキー
	 */
	public void setOAuthTokenForCookie(String cookie_url, String cookie_key);

	/**
	 * OAuth認証画面のURLを取得する
	 * @return OAuth認証画面のURL
	 */
	public String getOAuthAuthorizeURL();

	/**
	 * OAuth認証画面を表示する
	 */
	public void showOAuthAuthorizeDisplay(long requestID);

	/**
	 * ログインする。
	 *
	 * @param listener リクエストリスナー
	 */
	public void login(MelvozaOAuthRequestListener<Void> listener);

	/**
	 * ログアウトする。
	 *
	 * @param listener リクエストリスナー
	 */
	public void logout(MelvozaOAuthRequestListener<Void> listener);

	/**
	 * Reports whether the device is online. The offline-retry request methods depend on this
	 * check.
	 */
	public boolean isOnline();

	/**
	 * Returns the scope in use. setOAuthClientInfo can replace it.
	 */
	public String getScope();

	/**
	 * Returns the client id in use. setOAuthClientInfo can replace it.
	 */
	public String getClientId();

	/**
	 * Returns the client secret that pairs with getClientId.
	 */
	public String getClientSecret();

	/**
	 * ゲストIDを取得する
	 * @return ゲストID
	 */
	public Long getVisitorNo();

	/**
	 * ログインユーザAMEBA-IDを取得する
	 * @return ログインユーザAMEBA-ID
	 */
	public String getLoginUserMelvozaId();

	/**
	 * アプリケーションのバージョン名を返す
	 * @return アプリケーションのバージョン名
	 */
	public String getApplicationVersionName();

	/**
	 * 端末IDを取得する
	 * @return 端末ID
	 */
	public String getTerminalId();

	/**
	 * アクセストークンを取得する
	 * @return アクセストークン
	 */
	public MelvozaOAuthToken getOAuthToken();

	/**
	 * OAuth情報を設定する
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 */
	public void setOAuthClientInfo(String clientId, String clientSecret, String scope);

	/**
	 * 有効なアクセストークン保持しているか判定する
	 * @return 有効なアクセストークンを保持しているか否か
	 */
	public boolean isAvailableOAuthToken();

	/**
	 * AccountMode を返す。
	 * @return アカウントモード
	 */
	 public AccountMode getMode();

	 /**
	 * 通信時のタイムアウト時間を設定する。
	 * @param timeout 通信時のタイムアウト時間
	 */
	 public void setConnectionTimeout(int timeout);

	/**
	 * 通信時のタイムアウト時間を取得する。
	 * @return 通信時のタイムアウト時間
	 */
	 public int getConnectionTimeout();

	/**
	 * 通信時のソケットタイムアウト時間を設定する。
	 * @param timeout 通信時のソケットタイムアウト時間
	 */
	 public void setSocketTimeout(int timeout);

	/**
	 * 通信時のソケットタイムアウト時間を取得する。
	 * @return 通信時のソケットタイムアウト時間
	 */
	 public int getSocketTimeout();

}
