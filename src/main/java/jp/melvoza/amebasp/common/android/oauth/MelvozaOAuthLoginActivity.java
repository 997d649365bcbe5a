/*
 * Activity that shows the authorization page in a WebView and turns the success redirect into a
 * token. onCreate reads the request id, client id, secret and scope from the launching intent and
 * finishes at once if any of them is missing. It then builds a manager from those values, presets
 * a canceled result carrying the request id, and loads the authorize URL. CustomWebViewClient
 * hands non-http links to other apps and shows a wait dialog while each page loads. When a page
 * starts at the success URL, it extracts the code, sets the token, switches the result to OK and
 * finishes. The caller matches the returned requestID to its pending request.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.melvoza.amebasp.common.android.tracking.GATrackerV2;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;

/**
 * アメーバ認証画面へリダイレクトする為のActivity。
 * 以下の情報を引数Intentから取得する
 * 　　　intent.getStringExtra("clientId");
			intent.getStringExtra("clientSecret");
			intent.getStringExtra("scope");
			intent.getStringExtra("applicationScheme");
 */
public class MelvozaOAuthLoginActivity extends Activity {
	/** ログ用TAG */
	private static final String TAG = MelvozaOAuthLoginActivity.class.getSimpleName();

	/** webページ読み込み中のダイアログID */
	private final static int DIALOG_WAIT = 100123;

	/** 表示用WebView */
	private WebView webView;

	/** インテントから取得したリクエストID */
	private long requestID = -1;

	/** 渡されたアプリケーションスキーマ */
	private String applicationScheme = null;

	/** OAuth連携用オブジェクト */
	private MelvozaOAuthManager oauthManager = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		if (intent == null) {
			// finish() does not end onCreate early; skipping setup depends on the else branch.
			finish();
		} else {
			// インテントから情報を取得
			requestID = intent.getLongExtra("requestID", -1);
			final String clientId = intent.getStringExtra("clientId");
			final String clientSecret = intent.getStringExtra("clientSecret");
			final String scope = intent.getStringExtra("scope");
			applicationScheme = intent.getStringExtra("applicationScheme");
			SpLog.d(TAG, "requestID=" + requestID);
			SpLog.d(TAG, "clientId=" + clientId);
			SpLog.d(TAG, "scope=" + scope);
			SpLog.d(TAG, "applicationScheme=" + applicationScheme);

			// アプリからの動的な情報をBundleから取得できなかった場合は
			// 処理を続けることができないので、OS管理下に戻す
			if (requestID < 0 || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)
					|| TextUtils.isEmpty(scope)) {
				// applicationScheme is not part of this check, so it may still be null here.
				SpLog.d(TAG, "**** インテントから必要な情報の取得失敗 ****");
				GATrackerV2.trackEventLogin(TAG, "onCreate: noCredentialData");
				finish();
				return;
			}
			// This manager exists only for this activity and holds the client info used both for
			// the authorize URL and for the code exchange.
			oauthManager = new MelvozaOAuthManagerAndroidImpl(this);
			oauthManager.setOAuthClientInfo(clientId, clientSecret, scope);
			// デフォルトの結果コードを設定する
			final Intent intent_result = new Intent();
			intent_result.putExtra("requestID", requestID);
			// The canceled result is set up front, so leaving by back key or failing to get a code
			// still returns the requestID. That lets the caller find and remove the pending
			// request.
			setResult(RESULT_CANCELED, intent_result);
			// webview作成
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new CustomWebViewClient());
			// cache削除
			webView.clearCache(true);
			// 認証画面URL取得
			final String uri = oauthManager.getOAuthAuthorizeURL();
			webView.loadUrl(uri);
			webView.requestFocus();
			// cookieの永続化用に作っておきトラッキングを再開しています
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().startSync();
			setContentView(webView);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// WebViewのリソースをクリアする
			webView.stopLoading();
			webView.clearCache(true);
			webView.clearView();
			webView.destroy();
			webView = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = super.onCreateDialog(id);
		// Only the wait dialog is built here. Other ids keep whatever the superclass returns.
		if (id == DIALOG_WAIT) {
			final ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage("読み込み中...");
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = dlg;
		}
		return dialog;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history. Only when there is none does the key reach
		// default handling, which leaves with the preset canceled result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// webBrowserで戻れない場合のみ戻るボタンを機能させる
			if (webView.canGoBack()) {
				webView.goBack();
				return false;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * WebViewのクライアントクラス。
	 */
	private class CustomWebViewClient extends WebViewClient {

		/** {@inheritDoc} */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView_, final String url) {
			// Non-http schemes are handed to whichever app handles them, and the WebView does not
			// load them; with no such app installed the link does nothing.
			if (!url.startsWith("http")) {
				// httpから始まらないURLが指定された場合は該当するアプリに処理を渡す
				final Uri uri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// 該当するアプリがない場合はログイン画面のままにする
				}
				// Returning true stops the WebView from loading the URL itself, whether or not an
				// app took it.
				return true;
			}
			return super.shouldOverrideUrlLoading(webView_, url);
		}

		/** {@inheritDoc} */
		@Override
		public void onPageStarted(final WebView webView_, final String url, final Bitmap favicon) {
			SpLog.d(TAG, "URL=" + url);
			// 認証成功に飛んでいるか確かめる
			final String url_finish = (MelvozaOAuthConst.REDIRECT_URL != null) ? MelvozaOAuthConst.REDIRECT_URL
					: (MelvozaOAuthConst.OAUTH_SERVER_URL + "static/connect_authorize_success.html");
			if (url.startsWith(url_finish)) {
				// 認証に成功していたら"?code="の後の文字列を取り出して、それをコードにする
				try {
					// コードを取り出す
					final String[] codes = url.split("\\?")[1].split("&")[0].split("=");
					if (codes.length >= 2) {
						final String code = codes[1];
						// コードから認証情報を設定する
						oauthManager.setOAuthTokenByCode(code);
						// 成功の結果コードを設定する
						final Intent intent_result = new Intent();
						intent_result.putExtra("requestID", requestID);
						setResult(RESULT_OK, intent_result);
						finish();
						return;
					}
				} catch (Exception e) {
					SpLog.d(TAG, "認証失敗", e);
				} finally {
					// The finally block also runs on the early return, so the show-login flag is
					// cleared whether or not a code was found.
					MelvozaOAuthManagerAndroidImpl.setShowLogin(false);
				}
				// This is reached when the first parameter has no value or extraction failed. The
				// activity finishes with the canceled result.
				finish();
			} else {
				super.onPageStarted(webView_, url, favicon);
				// A dialog is shown on each non-final page start. onPageFinished and
				// onReceivedError dismiss it.
				showDialog(DIALOG_WAIT);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onPageFinished(final WebView webView_, final String url) {
			super.onPageFinished(webView_, url);
			try {
				dismissDialog(DIALOG_WAIT);
			} catch (Exception ignore) {
				// ダイアログが表示されていない場合の例外は無視する
			}
			// Cookies are flushed after each page, so session cookies set during login reach
			// storage.
			CookieSyncManager.getInstance().sync();
		}

		/** {@inheritDoc} */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				// Errors only close the wait dialog. The error details are logged only when that
				// dismissal itself fails.
				dismissDialog(DIALOG_WAIT);
			} catch (Exception e) {
				SpLog.d(TAG, "WebViewでエラーが発生しました。errorCode=" + errorCode + ", description=" + description
						+ ", failingUrl=" + failingUrl);
			}
		}
	};

}
