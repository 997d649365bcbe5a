/*
 * Uses the UI thread only to collect the request ID and the current login cookie. A background
 * thread then sends a GET to the logout URL with that cookie attached. Whatever the outcome, it
 * returns to the UI thread, clears the cookies for both server URLs and finishes, echoing the
 * request ID back to the caller.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.framework.utils.CookieUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * ログアウト画面。トークンファイルは呼び出し元で無効化済みなので、ここではサーバのログインセッションを
 * 終了させ、ブラウザ側のクッキーを破棄してから RESULT_OK (とリクエストID) を返して終了する。
 * サーバに届かなくても端末側のログアウトは済んでいるので結果は RESULT_OK とする。
 */
public class MelvozaOAuthLogoutActivity extends Activity {
	/** ログ用TAG */
	private static final String TAG = MelvozaOAuthLogoutActivity.class.getSimpleName();

	/** ログアウトURL */
	public static final String LOGOUT_URL = MelvozaOAuthConst.OAUTH_SERVER_URL + "logout";

	/** ログインセッションのクッキーを持つURL */
	private static final String MELVOZA_URL = "http://melvoza.jp";

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The value is -1 when the caller sent no ID. It is passed back unchanged under the finish
		// extra so the caller can match the result to its request.
		final long requestID = getIntent().getLongExtra(MelvozaOAuthManagerAndroidImpl.LOGOUT_INTENT_EXTRA_REQUEST_ID, -1);
		// Read before the thread starts and before the cookies are cleared below, so the server
		// still receives the session it has to end.
		final String cookie = CookieManager.getInstance().getCookie(LOGOUT_URL);

		new Thread(new Runnable() {
			@Override
			public void run() {
				GetMethod getMethod = new GetMethod(LOGOUT_URL);
				try {
					HttpClient httpClient = new HttpClient();
					httpClient.getParams().setParameter(HttpMethodParams.USER_AGENT, MelvozaOAuthConst.USER_AGENT);
					httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(MelvozaOAuthConst.CONNECTION_TIMEOUT);
					httpClient.getHttpConnectionManager().getParams().setSoTimeout(MelvozaOAuthConst.SOCKET_TIMEOUT);
					if (cookie != null) {
						getMethod.addRequestHeader("Cookie", cookie);
					}
					// Any status code is accepted and only logged, and network errors are logged
					// as well, so the result never depends on the server.
					httpClient.executeMethod(getMethod);
					SpLog.d(TAG, "ログアウト応答ステータス" + getMethod.getStatusCode());
				} catch (Exception e) {
					SpLog.d(TAG, "サーバのログアウトに失敗しました", e);
				} finally {
					getMethod.releaseConnection();
				}
				// Cookie removal, setResult and finish act on the Activity and the WebView cookie
				// store, so they are posted back to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CookieUtil.removeCookie(MelvozaOAuthLogoutActivity.this, LOGOUT_URL, MELVOZA_URL);
						final Intent intent = new Intent();
						intent.putExtra(MelvozaOAuthManagerAndroidImpl.LOGOUT_FINISH_INTENT_EXTRA_REQUEST_ID, requestID);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}).start();
	}
}
