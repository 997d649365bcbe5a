/*
 * Shared base for OAuth managers. It holds client credentials and timeouts, exchanges
 * authorization codes and refresh tokens at the token endpoint, and sends GET, POST, PUT, DELETE
 * and JSON-RPC requests on one static daemon thread pool. Authorized send methods go through
 * checkOAuthAndSendRequest, which replays queued offline requests when online and then hands off
 * to the subclass's checkOAuthAndSendRequestInternal. The HTTP work itself happens in
 * sendRequestInternal, which builds the method with createMethod, adds an "OAuth <token>"
 * Authorization header, retries once after a token refresh on 401, and ends in one listener
 * callback. Subclasses supply token storage, offline handling and persistence.
 */
package jp.melvoza.amebasp.common.oauth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.UnauthorizedException;
import jp.melvoza.amebasp.common.game.AccountMode;
import jp.melvoza.amebasp.common.oauth.rpc.JsonRPCSerializer;
import jp.melvoza.amebasp.common.oauth.rpc.RPCInputDto;
import jp.melvoza.amebasp.common.oauth.rpc.RPCSerializer;
import jp.melvoza.amebasp.common.util.ClassUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;

/**
 * {@link MelvozaOAuthManager} の共通実装です。<br />
 * HTTP通信(commons-httpclient)、コードによるトークン取得とログインユーザのプロフィール取得、
 * リクエストの送信、RPCのプロキシを受け持ちます。通信はこのクラスのスレッドで行い、
 * 結果は {@link #callListenerOnSuccess} / {@link #callListenerOnFailure} でリスナーに渡します。
 * 401 は {@link UnauthorizedException}、それ以外の2xx以外は {@link BadResponseCodeException} になります。
 */
public abstract class AbstractMelvozaOAuthManager implements MelvozaOAuthManager {

	/** HTTPメソッド：GET(パラメータはクエリ文字列) */
	public static final int HTTP_METHOD_GET = 0;

	/** HTTPメソッド：POST(ファイルがあればmultipart、なければフォーム) */
	public static final int HTTP_METHOD_POST = 1;

	/** HTTPメソッド：PUT(ファイルがあればその内容が本文、パラメータはクエリ文字列) */
	public static final int HTTP_METHOD_PUT = 2;

	/** HTTPメソッド：DELETE(パラメータはクエリ文字列) */
	public static final int HTTP_METHOD_DELETE = 3;

	/** JSON-RPC(POST) */
	public static final int HTTP_METHOD_RPC = 4;

	/** セキュアなJSON-RPC(POST、{@link #getCredential()} をヘッダに付ける) */
	public static final int HTTP_METHOD_SECURE_RPC = 5;

	/** ログインユーザのプロフィールを返すURL */
	public static final String PROFILE_URL = MelvozaOAuthConst.OAUTH_SERVER_URL + "profile";

	/** セキュアなRPCで認証情報を送るヘッダ */
	public static final String CREDENTIAL_HEADER = "X-Melvoza-Credential";

	/** multipartのファイルのキーで、項目名・ファイル名・MIMEタイプを区切る文字 */
	private static final String FILE_KEY_SEPARATOR = "\n";

	/** PUTの本文を入れるファイルのキー */
	private static final String PUT_BODY_KEY = "body";

	/** 通信用のスレッド */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		// The threads are daemons, so pending network work never keeps the JVM from exiting. The
		// pool is static, so every manager instance shares it and idle threads are reused.
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "MelvozaOAuth");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** RPCのシリアライザ */
	private static final RPCSerializer rpcSerializer = new JsonRPCSerializer();

	/**
	 * Defaults come from MelvozaOAuthConst. setOAuthClientInfo replaces all three together, as
	 * MixiOAuthManager does in its constructor.
	 */
	private String clientId = MelvozaOAuthConst.MELVOZA_CLIENT_ID;

	private String clientSecret = MelvozaOAuthConst.MELVOZA_CLIENT_SECRET;

	private String scope = MelvozaOAuthConst.MELVOZA_SCOPE;

	/**
	 * Both timeouts are in milliseconds, as commons-httpclient expects. createHttpClient reads
	 * them on every request, so a change affects only requests started afterward.
	 */
	private int connectionTimeout = MelvozaOAuthConst.CONNECTION_TIMEOUT;

	private int socketTimeout = MelvozaOAuthConst.SOCKET_TIMEOUT;

	/**
	 * トークンを保存します。
	 * @param token トークン
	 */
	protected abstract void setOAuthToken(MelvozaOAuthToken token);

	/**
	 * ログアウト処理の本体
	 */
	protected abstract void doLogout();

	/**
	 * オフライン処理の管理クラスを返します。
	 * @return オフライン処理の管理クラス
	 */
	protected abstract MelvozaOAuthOfflineManager getOfflineManager();

	/**
	 * ログインユーザのIDを保存します。
	 * @param melvozaId ログインユーザのID
	 */
	protected abstract void persistLoginUserMelvozaId(String melvozaId);

	/**
	 * 非会員IDを保存します。
	 * @param visitorNo 非会員ID
	 */
	protected abstract void persistVisitorNo(Long visitorNo);

	/**
	 * アカウントモードを保存します。
	 * @param accountMode アカウントモード
	 */
	protected abstract void persistMode(AccountMode accountMode);

	/**
	 * 認証の確認をしてからリクエストを送信します。(トークンがなければログイン画面など)
	 */
	protected abstract void checkOAuthAndSendRequestInternal(String url, int httpMethod,
			Map<String, String> parameterMap, Map<String, byte[]> fileParameterMap,
			RPCInputDto inputDto, boolean isOfflineRetry,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter);

	/**
	 * 通信のログを出力します。
	 * @param log ログ
	 */
	protected abstract void debugLog(String log);

	/**
	 * セキュアなRPCで送る認証情報を返します。
	 * @return 認証情報(ない場合はnull)
	 */
	protected String getCredential() {
		// Returning null makes sendRequestInternal skip the credential header even for secure RPC;
		// subclasses override this to supply a value.
		return null;
	}

	@Override
	public void setOAuthClientInfo(String clientId, String clientSecret, String scope) {
		// All three values are replaced at once. The getters below feed them into the authorize
		// URL and the token and refresh requests.
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.scope = scope;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public String getClientSecret() {
		return clientSecret;
	}

	@Override
	public String getScope() {
		return scope;
	}

	@Override
	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	@Override
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	@Override
	public void setSocketTimeout(int timeout) {
		this.socketTimeout = timeout;
	}

	@Override
	public int getSocketTimeout() {
		return socketTimeout;
	}

	/**
	 * トークンがあり、期限内か期限なしか、リフレッシュトークンで更新できる場合にtrueを返します。通信はしません。
	 */
	@Override
	public boolean isAvailableOAuthToken() {
		MelvozaOAuthToken token = getOAuthToken();
		// An empty access token counts the same as no token.
		if (token == null || token.getAccessToken() == null || token.getAccessToken().length() == 0) {
			return false;
		}
		// Expiry is compared with wall-clock time. With expire = now - 1000 and no refresh token
		// this returns false. The same token with a refresh token returns true, because
		// sendRequestInternal can refresh it after a 401.
		return token.getExpire() == -1 || token.getExpire() > System.currentTimeMillis()
				|| token.getRefreshToken() != null;
	}

	/**
	 * 認証成功後の戻り先URL
	 */
	protected String getRedirectURL() {
		// Falls back to the server's static success page when no redirect URL is configured.
		// setOAuthTokenByCode later sends this same value as redirect_uri.
		return (MelvozaOAuthConst.REDIRECT_URL != null) ? MelvozaOAuthConst.REDIRECT_URL
				: (MelvozaOAuthConst.OAUTH_SERVER_URL + "static/connect_authorize_success.html");
	}

	@Override
	public String getOAuthAuthorizeURL() {
		// Every value goes through encode, so a null client ID or scope becomes an empty parameter
		// rather than the text null.
		return MelvozaOAuthConst.OAUTH_SERVER_URL + "authorize?response_type=code"
				+ "&client_id=" + encode(getClientId())
				+ "&scope=" + encode(getScope())
				+ "&redirect_uri=" + encode(getRedirectURL());
	}

	/**
	 * トークンを取得するURL
	 */
	protected String getOAuthTokenURL() {
		return MelvozaOAuthConst.OAUTH_TOKEN_URL;
	}

	/**
	 * コードでトークンを取得して保存し、ログインユーザのプロフィールを取得してIDを保存します。<br />
	 * 画面のスレッドから呼ばれるので、通信は別スレッドで行い、終わるまで待ちます。
	 * 失敗した場合は例外を投げます。
	 */
	@Override
	public void setOAuthTokenByCode(String code) {
		// LinkedHashMap keeps insertion order, so the form fields are posted in exactly this
		// order.
		final Map<String, String> parameterMap = new LinkedHashMap<String, String>();
		parameterMap.put("grant_type", "authorization_code");
		parameterMap.put("client_id", getClientId());
		parameterMap.put("client_secret", getClientSecret());
		parameterMap.put("code", code);
		parameterMap.put("redirect_uri", getRedirectURL());
		// The token request runs first and the profile request second, because getLoginUserProfile
		// attaches whatever getOAuthToken returns. It therefore needs the token that
		// sendOAuthTokenGetRequest just stored. Both steps run on a pool thread while the caller
		// blocks.
		runAndWait(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				sendOAuthTokenGetRequest(parameterMap);
				persistLoginUserMelvozaId(getLoginUserProfile());
				return null;
			}
		});
	}

	/**
	 * 処理を通信用のスレッドで実行し、終わるまで待ちます。
	 * @param task 処理
	 */
	protected void runAndWait(Callable<Void> task) {
		try {
			// get() blocks the calling thread until the task ends, whether it succeeds or fails.
			executor.submit(task).get();
		} catch (ExecutionException e) {
			// The task's own exception is unwrapped, and its message and cause are reused. A
			// failing token request therefore shows UnauthorizedException or
			// BadResponseCodeException as the cause, not an ExecutionException.
			throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that InterruptedException cleared, so code further up
			// the stack can still see it.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * トークンのURLにパラメータをPOSTし、返されたトークン(access_token, refresh_token, expires_in(秒))を保存します。
	 * @param parameterMap パラメータ
	 * @throws Exception 通信に失敗した場合
	 */
	protected void sendOAuthTokenGetRequest(Map<String, String> parameterMap) throws Exception {
		PostMethod postMethod = new PostMethod(getOAuthTokenURL());
		try {
			postMethod.addParameters(convertParameterMapToNameValuePairArray(parameterMap));
			createHttpClient().executeMethod(postMethod);
			String responseStr = postMethod.getResponseBodyAsString();
			debugLog("token " + postMethod.getStatusCode());
			// A non-2xx reply throws here, before the body is decoded, so an error page never
			// reaches JSON.decode.
			checkStatusCode(postMethod.getStatusCode());

			@SuppressWarnings("unchecked")
			Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(responseStr);
			Long expiresIn = ClassUtil.adjustObjectType(jsonMap.get("expires_in"), Long.class);
			// expires_in counts seconds from now: 3600 received at time T gives T + 3,600,000 ms.
			// Without expires_in the value is -1, which isAvailableOAuthToken treats as never
			// expiring.
			long expire = (expiresIn == null) ? -1 : System.currentTimeMillis() + expiresIn * 1000;
			// The result is handed to setOAuthToken and is built only from this reply, including
			// on a refresh.
			setOAuthToken(new MelvozaOAuthToken(
					ClassUtil.adjustObjectType(jsonMap.get("access_token"), String.class),
					ClassUtil.adjustObjectType(jsonMap.get("refresh_token"), String.class), expire));
		} finally {
			// Runs on every path, including exceptions from checkStatusCode or from JSON decoding,
			// so the connection is always released.
			postMethod.releaseConnection();
		}
	}

	/**
	 * リフレッシュトークンでトークンを更新します。
	 * @param token 今のトークン
	 * @throws Exception 通信に失敗した場合
	 */
	protected void refreshOAuthToken(MelvozaOAuthToken token) throws Exception {
		// Unlike the code exchange, no redirect_uri is sent. The new token is saved by
		// sendOAuthTokenGetRequest, and any failure propagates to the caller.
		Map<String, String> parameterMap = new LinkedHashMap<String, String>();
		parameterMap.put("grant_type", "refresh_token");
		parameterMap.put("client_id", getClientId());
		parameterMap.put("client_secret", getClientSecret());
		parameterMap.put("refresh_token", token.getRefreshToken());
		sendOAuthTokenGetRequest(parameterMap);
	}

	/**
	 * 今のトークンでログインユーザのプロフィールを取得し、そのIDを返します。
	 * @return ログインユーザのID
	 * @throws Exception 取得に失敗した場合
	 */
	protected String getLoginUserProfile() throws Exception {
		// sendRequestInternal runs on this thread and calls one listener callback before it
		// returns, so await returns at once. The latch also makes the listener's fields visible
		// here. The network I/O happens on the calling thread, which is why setOAuthTokenByCode
		// calls this inside runAndWait.
		CountDownLatch latch = new CountDownLatch(1);
		GetLoginUserProfileListener listener = new GetLoginUserProfileListener(latch);
		// Passes isRetry false and isAuthority true, so the new token is attached and one refresh
		// is allowed on a 401.
		sendRequestInternal(new MelvozaOAuthRequestInfo(this, PROFILE_URL, HTTP_METHOD_GET, null, null, null,
				listener, new MelvozaOAuthReponseConverter<String>() {
					@Override
					public String convert(String responseStr) throws Exception {
						@SuppressWarnings("unchecked")
						Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(responseStr);
						// The melvozaId field of the profile JSON becomes the value passed to
						// onSuccess.
						return ClassUtil.adjustObjectType(jsonMap.get("melvozaId"), String.class);
					}
				}), false, true);
		latch.await();
		if (listener.exception != null) {
			// Any failure, including a non-2xx status, is rethrown. Inside runAndWait it reaches
			// the caller wrapped again as IllegalStateException.
			throw new IllegalStateException("cannot get the login user's profile", listener.exception);
		}
		return listener.melvozaId;
	}

	/**
	 * ログインユーザのプロフィール取得の結果を受け取るリスナー。
	 * {@link CountDownLatch} を持つので結果は通信のスレッドで渡されます。
	 */
	protected static class GetLoginUserProfileListener implements MelvozaOAuthRequestListener<String> {

		private final CountDownLatch latch;

		/**
		 * Written by onSuccess or onFailure before countDown and read by getLoginUserProfile after
		 * await, which orders the write before the read.
		 */
		String melvozaId;

		Throwable exception;

		GetLoginUserProfileListener(CountDownLatch latch) {
			this.latch = latch;
		}

		@Override
		public void onSuccess(String result) {
			melvozaId = result;
			latch.countDown();
		}

		@Override
		public void onFailure(Throwable exception) {
			this.exception = exception;
			latch.countDown();
		}
	}

	@Override
	public void callListenerOnSuccess(MelvozaOAuthRequestListener listener, Object parameter) {
		// A null listener means the caller wants no result, so the callback is skipped.
		// callListenerOnFailure below follows the same rule.
		if (listener != null) {
			listener.onSuccess(parameter);
		}
	}

	@Override
	public void callListenerOnFailure(MelvozaOAuthRequestListener listener, Throwable throwable) {
		if (listener != null) {
			listener.onFailure(throwable);
		}
	}

	/**
	 * オンラインなら保存してあるオフライン時のリクエストを先に再送してから、認証を確認してリクエストを送信します。
	 */
	protected void checkOAuthAndSendRequest(String url, int httpMethod,
			Map<String, String> parameterMap, Map<String, byte[]> fileParameterMap,
			RPCInputDto inputDto, boolean isOfflineRetry,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
		// When online, queued offline requests are replayed first and this thread waits for them,
		// so they reach the server before the new request. When offline, the request goes straight
		// to the subclass.
		if (isOnline()) {
			MelvozaOAuthOfflineManager offlineManager = getOfflineManager();
			offlineManager.retryOfflineRequest(this);
			offlineManager.waitForRetryComplete();
		}
		checkOAuthAndSendRequestInternal(url, httpMethod, parameterMap, fileParameterMap, inputDto,
				isOfflineRetry, listener, responseConverter);
	}

	/**
	 * トークンを付けてリクエストを通信用のスレッドで送信します。
	 */
	@Override
	public void sendRequest(final MelvozaOAuthRequestInfo requestInfo) {
		// Returns at once. The request and its listener callback run on a pool thread, so
		// listeners cannot assume they run on the caller's thread.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				sendRequestInternal(requestInfo, false, true);
			}
		});
	}

	/**
	 * トークンを付けずにリクエストを通信用のスレッドで送信します。
	 */
	protected void sendRequestWithoutAuthority(final MelvozaOAuthRequestInfo requestInfo) {
		// Same as sendRequest, but with isAuthority false.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				sendRequestInternal(requestInfo, false, false);
			}
		});
	}

	/**
	 * リクエストを送信し、結果をリスナーに渡します。URLがnullのリクエストは送信せずに成功とします。<br />
	 * 401が返った場合、リフレッシュトークンがあれば一度だけトークンを更新して再送します(isRetry)。
	 *
	 * @param requestInfo リクエスト情報
	 * @param isRetry トークン更新後の再送か
	 * @param isAuthority トークンを付けるか
	 */
	protected void sendRequestInternal(MelvozaOAuthRequestInfo requestInfo, boolean isRetry, boolean isAuthority) {
		Object result = null;
		// A null URL skips all network work and reports success with a null result.
		if (requestInfo.url != null) {
			HttpMethodBase method = null;
			try {
				// Without authority the token stays null. That drops the Authorization header and
				// also rules out the refresh retry below.
				MelvozaOAuthToken token = isAuthority ? getOAuthToken() : null;
				method = createMethod(requestInfo);
				if (token != null) {
					method.addRequestHeader("Authorization", "OAuth " + token.getAccessToken());
				}
				if (requestInfo.httpMethod == HTTP_METHOD_SECURE_RPC) {
					String credential = getCredential();
					if (credential != null) {
						// Base64(DEFAULT)の改行はヘッダに入れられないので除く
						method.addRequestHeader(CREDENTIAL_HEADER, credential.replaceAll("\\s", ""));
					}
				}
				createHttpClient().executeMethod(method);
				int statusCode = method.getStatusCode();
				String responseStr = method.getResponseBodyAsString();
				debugLog(method.getName() + " " + requestInfo.url + " -> " + statusCode);

				// A refresh happens at most once: the recursive call passes isRetry true, so a
				// second 401 falls through to checkStatusCode and fails with
				// UnauthorizedException. Without a token or a refresh token, the first 401 fails
				// the same way.
				if (statusCode == HttpStatus.SC_UNAUTHORIZED && !isRetry && token != null
						&& token.getRefreshToken() != null) {
					// Released and set to null before refreshing, so the finally block does not
					// release the same method twice.
					method.releaseConnection();
					method = null;
					// If the refresh fails, its exception reaches the catch below and the listener
					// gets onFailure. The recursive call reports its own outcome, so this call
					// returns without a second callback.
					refreshOAuthToken(token);
					sendRequestInternal(requestInfo, true, isAuthority);
					return;
				}
				checkStatusCode(statusCode);
				// Without a converter the listener receives null, even when the response body is
				// non-empty.
				if (requestInfo.responseConverter != null) {
					result = requestInfo.responseConverter.convert(responseStr);
				}
			} catch (Exception e) {
				// Every exception, whether from building the method, the network, the status check
				// or the converter, is reported through the listener rather than thrown.
				callListenerOnFailure(requestInfo.listener, e);
				return;
			} finally {
				if (method != null) {
					method.releaseConnection();
				}
			}
		}
		// This call sits outside the try, so an exception thrown by the listener's onSuccess is
		// not turned into onFailure.
		callListenerOnSuccess(requestInfo.listener, result);
	}

	/**
	 * 2xx以外のレスポンスコードを例外にします。
	 */
	private static void checkStatusCode(int statusCode) throws Exception {
		// 401 is checked first so that it gets its own exception type. A 204 passes, while a 302
		// or a 500 becomes BadResponseCodeException carrying that code.
		if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
			throw new UnauthorizedException("unauthorized");
		} else if (statusCode < 200 || statusCode >= 300) {
			throw new BadResponseCodeException(statusCode);
		}
	}

	/**
	 * リクエスト情報からHTTPメソッドを作ります。
	 */
	private HttpMethodBase createMethod(MelvozaOAuthRequestInfo requestInfo) throws Exception {
		// Null-valued parameters are dropped here, before any HTTP method is chosen.
		NameValuePair[] parameters = convertParameterMapToNameValuePairArray(requestInfo.parameterMap);
		switch (requestInfo.httpMethod) {
		case HTTP_METHOD_GET:
			// GET and DELETE carry their parameters only in the query string.
			return withQuery(new GetMethod(requestInfo.url), parameters);
		case HTTP_METHOD_DELETE:
			return withQuery(new DeleteMethod(requestInfo.url), parameters);
		case HTTP_METHOD_PUT:
			PutMethod putMethod = new PutMethod(requestInfo.url);
			// With a byte body, the parameters move to the query string and the body is the first
			// map value. sendPutRequestByByteArray passes a one-entry map, so the key is never
			// read.
			if (requestInfo.fileParameterMap != null) {
				withQuery(putMethod, parameters);
				byte[] body = requestInfo.fileParameterMap.values().iterator().next();
				putMethod.setRequestEntity(new ByteArrayRequestEntity(body, "application/octet-stream"));
			} else {
				// Without a body, the parameters are form-encoded by hand: {a: "x y", b: "1"}
				// becomes a=x+y&b=1.
				StringBuilder sb = new StringBuilder();
				for (NameValuePair parameter : parameters) {
					sb.append(sb.length() == 0 ? "" : "&").append(encode(parameter.getName()))
							.append('=').append(encode(parameter.getValue()));
				}
				putMethod.setRequestEntity(new StringRequestEntity(sb.toString(),
						"application/x-www-form-urlencoded", MelvozaOAuthConst.CHARCODE));
			}
			return putMethod;
		case HTTP_METHOD_RPC:
		case HTTP_METHOD_SECURE_RPC:
			PostMethod rpcMethod = new PostMethod(requestInfo.url);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The RPC body is whatever the serializer writes for inputDto. parameterMap and
			// fileParameterMap are ignored for both RPC codes.
			rpcSerializer.inputDtoToOutputStream(requestInfo.inputDto, os);
			rpcMethod.setRequestEntity(new ByteArrayRequestEntity(os.toByteArray(),
					rpcSerializer.getContentType() + "; charset=" + MelvozaOAuthConst.CHARCODE));
			return rpcMethod;
		// POST and any unrecognised method code end up here.
		default:
			PostMethod postMethod = new PostMethod(requestInfo.url);
			// With files the body is multipart: each parameter becomes a text part first, then
			// each file becomes a file part.
			if (requestInfo.fileParameterMap != null) {
				List<Part> parts = new ArrayList<Part>();
				for (NameValuePair parameter : parameters) {
					parts.add(new StringPart(parameter.getName(), parameter.getValue(), MelvozaOAuthConst.CHARCODE));
				}
				for (Entry<String, byte[]> file : requestInfo.fileParameterMap.entrySet()) {
					// The key holds up to three newline-separated fields: field name, file name
					// and MIME type. The key image, photo.jpg, image/jpeg joined by newlines gives
					// field image, file photo.jpg and type image/jpeg. A bare key image is used as
					// both names, with type application/octet-stream.
					String[] key = file.getKey().split(FILE_KEY_SEPARATOR);
					parts.add(new FilePart(key[0], new ByteArrayPartSource(key.length > 1 ? key[1] : key[0],
							file.getValue()), key.length > 2 ? key[2] : "application/octet-stream", null));
				}
				postMethod.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]),
						postMethod.getParams()));
			} else {
				// Without files, the parameters are sent as an ordinary form body.
				postMethod.addParameters(parameters);
			}
			return postMethod;
		}
	}

	private static HttpMethodBase withQuery(HttpMethodBase method, NameValuePair[] parameters) {
		// An empty array leaves the query that came with the URL. Otherwise setQueryString
		// replaces it with the given parameters.
		if (parameters.length > 0) {
			method.setQueryString(parameters);
		}
		return method;
	}

	private static String encode(String value) {
		try {
			// A null value encodes as an empty string, and an unsupported charset would surface as
			// IllegalStateException.
			return URLEncoder.encode(value == null ? "" : value, MelvozaOAuthConst.CHARCODE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * HttpClientを生成します。タイムアウト、User-Agent、文字コード(UTF-8)を設定し、自動再送はしません。
	 *
	 * @return HttpClient
	 */
	protected HttpClient createHttpClient() {
		// A new client and connection manager are built for every request, so no connection or
		// cookie state carries over between requests.
		HttpConnectionManagerParams hcmParams = new HttpConnectionManagerParams();
		hcmParams.setConnectionTimeout(getConnectionTimeout());
		hcmParams.setSoTimeout(getSocketTimeout());
		// The true flag makes the manager close the connection when it is released instead of
		// keeping it alive.
		HttpConnectionManager hcm = new SimpleHttpConnectionManager(true);
		hcm.setParams(hcmParams);
		HttpClient httpClient = new HttpClient(hcm);
		httpClient.getParams().setHttpElementCharset(MelvozaOAuthConst.CHARCODE);
		httpClient.getParams().setContentCharset(MelvozaOAuthConst.CHARCODE);
		httpClient.getParams().setParameter(HttpMethodParams.USER_AGENT, MelvozaOAuthConst.USER_AGENT);
		// No retries, with resending after the request was sent turned off. A failed request is
		// reported once and never silently sent again, which keeps POSTs from being repeated.
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
		return httpClient;
	}

	/**
	 * MapをNameValuePairの配列に変換します。値がnullのものは除きます。
	 *
	 * @param parameterMap parameterMap(nullは空)
	 * @return NameValuePairの配列
	 */
	protected NameValuePair[] convertParameterMapToNameValuePairArray(Map<String, String> parameterMap) {
		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
		if (parameterMap != null) {
			for (Entry<String, String> parameter : parameterMap.entrySet()) {
				// Entries with null values are skipped, so optional parameters can be passed as
				// null. A null map gives an empty array, and the order follows the map's iteration
				// order.
				if (parameter.getValue() != null) {
					nameValuePairList.add(new NameValuePair(parameter.getKey(), parameter.getValue()));
				}
			}
		}
		return nameValuePairList.toArray(new NameValuePair[0]);
	}

	@Override
	public void sendGetRequestWithoutAuthority(String url, Map<String, String> getParams,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
		sendRequestWithoutAuthority(new MelvozaOAuthRequestInfo(this, url, HTTP_METHOD_GET, getParams, null, null,
				listener, responseConverter));
	}

	@Override
	public void sendPostRequestWithoutAuthority(String url, Map<String, String> postParams,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
		sendRequestWithoutAuthority(new MelvozaOAuthRequestInfo(this, url, HTTP_METHOD_POST, postParams, null, null,
				listener, responseConverter));
	}

	@Override
	public void sendGetRequest(String url, Map<String, String> getParams, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter) {
		checkOAuthAndSendRequest(url, HTTP_METHOD_GET, getParams, null, null, false, listener, responseConverter);
	}

	@Override
	public void sendPostRequest(String url, Map<String, String> postParams, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter) {
		checkOAuthAndSendRequest(url, HTTP_METHOD_POST, postParams, null, null, false, listener, responseConverter);
	}

	@Override
	public void sendPutRequest(String url, Map<String, String> postParams, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter) {
		checkOAuthAndSendRequest(url, HTTP_METHOD_PUT, postParams, null, null, false, listener, responseConverter);
	}

	@Override
	public void sendDeleteRequest(String url, Map<String, String> deleteParams, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter) {
		checkOAuthAndSendRequest(url, HTTP_METHOD_DELETE, deleteParams, null, null, false, listener,
				responseConverter);
	}

	@Override
	public void sendPutRequestByByteArray(String url, Map<String, String> postParams, byte[] postByteArray,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
		// The byte array becomes a single file entry under the body key, which createMethod's PUT
		// branch turns into the raw request body.
		checkOAuthAndSendRequest(url, HTTP_METHOD_PUT, postParams,
				Collections.singletonMap(PUT_BODY_KEY, postByteArray), null, false, listener, responseConverter);
	}

	/**
	 * ファイルを項目名 fileKeyItemName、ファイル名 uploadFileName (nullの場合はMapのキー)、MIMEタイプ
	 * uploadFileMimeType で送信します。
	 */
	@Override
	public void sendMultipartRequestByByteArray(String url, Map<String, String> postParams,
			Map<String, byte[]> uploadFileByteArrayMap, String fileKeyItemName, String uploadFileName,
			String uploadFileMimeType, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter) {
		Map<String, byte[]> fileMap = new LinkedHashMap<String, byte[]>();
		for (Entry<String, byte[]> file : uploadFileByteArrayMap.entrySet()) {
			// Builds the newline-separated key that createMethod splits back into field name, file
			// name and MIME type. The map key serves as the file name only when uploadFileName is
			// null.
			fileMap.put(fileKeyItemName + FILE_KEY_SEPARATOR
					+ (uploadFileName != null ? uploadFileName : file.getKey())
					+ FILE_KEY_SEPARATOR + uploadFileMimeType, file.getValue());
		}
		sendMultipartRequestByByteArray(url, postParams, fileMap, listener, responseConverter);
	}

	/**
	 * ファイルをMapのキーを項目名・ファイル名として送信します。
	 */
	@Override
	public void sendMultipartRequestByByteArray(String url, Map<String, String> postParams,
			Map<String, byte[]> uploadFileByteArrayMap, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter) {
		checkOAuthAndSendRequest(url, HTTP_METHOD_POST, postParams, uploadFileByteArrayMap, null, false, listener,
				responseConverter);
	}

	@Override
	public void sendPutRequestByInputStream(String url, Map<String, String> postParams, InputStream postInputStream,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
		try {
			// The stream is read fully into memory first. A read failure goes to the listener's
			// onFailure instead of being thrown.
			sendPutRequestByByteArray(url, postParams, IOUtils.toByteArray(postInputStream), listener,
					responseConverter);
		} catch (IOException e) {
			callListenerOnFailure(listener, e);
		}
	}

	@Override
	public void sendMultipartRequestByInputStream(String url, Map<String, String> postParams,
			Map<String, InputStream> uploadFileNameInputStreamMap, String fileKeyItemName, String uploadFileName,
			String uploadFileMimeType, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter) {
		try {
			// Every stream is read fully into memory before sending. If any read fails, no request
			// is sent and the listener gets onFailure.
			sendMultipartRequestByByteArray(url, postParams, toByteArrayMap(uploadFileNameInputStreamMap),
					fileKeyItemName, uploadFileName, uploadFileMimeType, listener, responseConverter);
		} catch (IOException e) {
			callListenerOnFailure(listener, e);
		}
	}

	@Override
	public void sendMultipartRequestByInputStream(String url, Map<String, String> postParams,
			Map<String, InputStream> uploadFileNameInputStreamMap, MelvozaOAuthRequestListener listener,
			MelvozaOAuthReponseConverter responseConverter) {
		try {
			sendMultipartRequestByByteArray(url, postParams, toByteArrayMap(uploadFileNameInputStreamMap), listener,
					responseConverter);
		} catch (IOException e) {
			callListenerOnFailure(listener, e);
		}
	}

	private static Map<String, byte[]> toByteArrayMap(Map<String, InputStream> inputStreamMap) throws IOException {
		Map<String, byte[]> byteArrayMap = new LinkedHashMap<String, byte[]>();
		// Insertion order is kept, so the parts are sent in the source map's iteration order.
		for (Entry<String, InputStream> file : inputStreamMap.entrySet()) {
			byteArrayMap.put(file.getKey(), IOUtils.toByteArray(file.getValue()));
		}
		return byteArrayMap;
	}

	@Override
	public void sendPostRequestWithOfflineRetry(String url, Map<String, String> postParams,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
		// isOfflineRetry true is passed through unchanged to checkOAuthAndSendRequestInternal,
		// which handles the offline case.
		checkOAuthAndSendRequest(url, HTTP_METHOD_POST, postParams, null, null, true, listener, responseConverter);
	}

	@Override
	public void sendGetRequestWithOfflineRetry(String url, Map<String, String> getParams,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
		checkOAuthAndSendRequest(url, HTTP_METHOD_GET, getParams, null, null, true, listener, responseConverter);
	}

	@Override
	public void sendRPCRequestWithoutAuthority(String url, String methodName, MelvozaOAuthRequestListener listener,
			Object... args) {
		// Direct RPC calls use Object.class as the return type, so the listener gets the decoded
		// result without a target type taken from a method signature.
		sendRPCRequest(url, methodName, HTTP_METHOD_RPC, false, listener, args, Object.class);
	}

	@Override
	public void sendRPCRequest(String url, String methodName, boolean secure_rpc, MelvozaOAuthRequestListener listener,
			Object... args) {
		sendRPCRequest(url, methodName, secure_rpc ? HTTP_METHOD_SECURE_RPC : HTTP_METHOD_RPC, true, listener, args,
				Object.class);
	}

	/**
	 * JSON-RPCを送信し、結果(result)を returnType に合わせてリスナーに渡します。
	 */
	private void sendRPCRequest(String url, String methodName, int httpMethod, boolean isAuthority,
			MelvozaOAuthRequestListener listener, Object[] args, final Class<?> returnType) {
		// A proxy call to a method with no arguments arrives with null args, which becomes an
		// empty parameter array.
		RPCInputDto inputDto = new RPCInputDto(methodName, args == null ? new Object[0] : args);
		MelvozaOAuthReponseConverter<Object> converter = new MelvozaOAuthReponseConverter<Object>() {
			@Override
			public Object convert(String responseStr) throws Exception {
				Object result = rpcSerializer.handleRPCResponseInputStream(
						new ByteArrayInputStream(responseStr.getBytes(MelvozaOAuthConst.CHARCODE)));
				// A void return type always reports null. Any other result is passed through
				// ClassUtil.adjustObjectType with the declared return type.
				return (returnType == void.class || returnType == Void.class) ? null
						: ClassUtil.adjustObjectType(result, returnType);
			}
		};
		// With authority the call goes through the offline replay and the subclass checks. Without
		// it, the call is queued directly on the pool, like sendRequestWithoutAuthority.
		if (isAuthority) {
			checkOAuthAndSendRequest(url, httpMethod, null, null, inputDto, false, listener, converter);
		} else {
			sendRequestWithoutAuthority(new MelvozaOAuthRequestInfo(this, url, httpMethod, null, null, inputDto,
					listener, converter));
		}
	}

	@Override
	public <T> T createRPCProxy(Class<T> serviceClass, String url, boolean secure_rpc,
			MelvozaOAuthRequestListener listener) throws IllegalArgumentException {
		// secure_rpc only selects the method code; sendRequestInternal adds the credential header
		// later.
		return createRPCProxy(serviceClass, url, secure_rpc ? HTTP_METHOD_SECURE_RPC : HTTP_METHOD_RPC, true, listener);
	}

	@Override
	public <T> T createRPCProxyWithoutAuthority(Class<T> serviceClass, String url,
			MelvozaOAuthRequestListener listener) throws IllegalArgumentException {
		return createRPCProxy(serviceClass, url, HTTP_METHOD_RPC, false, listener);
	}

	/**
	 * サービスのメソッド呼び出しをJSON-RPCとして送信するプロキシを作ります。メソッドはnullを返し、
	 * 結果はメソッドの戻り値の型に合わせてリスナーに渡されます。
	 */
	private <T> T createRPCProxy(Class<T> serviceClass, final String url, final int httpMethod,
			final boolean isAuthority, final MelvozaOAuthRequestListener listener) {
		return serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] { serviceClass },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Every call, including toString, equals and hashCode, which a Proxy also
						// routes here, is sent as an RPC named after the method.
						sendRPCRequest(url, method.getName(), httpMethod, isAuthority, listener, args,
								method.getReturnType());
						// The proxy always returns null, so service methods need void or reference
						// return types. A primitive return type makes the call throw
						// NullPointerException during unboxing.
						return null;
					}
				}));
	}
}
