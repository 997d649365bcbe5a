/*
 * Runs an in-app browser sign-in for the provider and turns the code it returns into stored
 * account tokens. onCreate fills the window with a WebView, points it at the authorize URI from
 * MixiOAuthManager and starts cookie syncing. CustomWebViewClient checks each page start for the
 * success-page prefix. On a match it reads the code from the query string and hands it to
 * MelvozaSPMixiClient on a worker thread. It then sets RESULT_AUTHORIZE if the exchange works, and
 * finishes on the UI thread either way.
 */
package jp.melvoza.amebasp.common.android.mixi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.melvoza.amebasp.common.android.util.SpLog;

public class MixiAuthorizeActivity extends Activity {
        /**
         * Result code set only after the token exchange returns without an exception; every other
         * exit leaves the activity's default result, so callers compare onActivityResult's
         * resultCode with this value.
         */
        public static final int RESULT_AUTHORIZE = 65433;
        /**
         * Request code offered to callers that start this activity for a result; nothing in this
         * class reads it.
         */
        public static final int AUTHORIZE_REQUEST_CODE = 65434;
        private static final String TAG = MixiAuthorizeActivity.class
                        .getSimpleName();
        /**
         * Used for both width and height so the WebView covers the whole window.
         */
        private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
        private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
        private WebView webView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                this.webView = new WebView(this);
                this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                setContentView(this.webView, new ViewGroup.LayoutParams(this.FP, this.FP));
                this.webView.getSettings().setJavaScriptEnabled(true);
                final MixiOAuthManager oauthManager = new MixiOAuthManager(this);
                oauthManager.buildAuthorizeUri().toString();
                // Installed before loadUrl so the first page load already goes through the
                // success-URL check in onPageStarted.
                webView.setWebViewClient(new CustomWebViewClient());
                // createInstance must come before any getInstance call, here and in onPause,
                // onResume and onPageFinished, since getInstance fails until an instance exists.
                CookieSyncManager.createInstance(this);
                CookieSyncManager.getInstance().startSync();
                this.webView.loadUrl(oauthManager.buildAuthorizeUri().toString());
        }

        private class CustomWebViewClient extends WebViewClient {
                /**
                 * Defers to the default handling, so links followed inside the pages load in this
                 * same WebView.
                 */
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return super.shouldOverrideUrlLoading(view, url);

                }

                /**
                 * The check runs when a load starts, so the code is read from the URL before the
                 * success page itself renders.
                 */
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        SpLog.d(TAG, "URL=" + url);
                        // A prefix match, so the success page still matches with any query string
                        // appended; every other URL loads normally.
                        if (!url.startsWith("https://mixi.jp/connect_authorize_success.html")) {
                                super.onPageStarted(view, url, favicon);
                                return;
                        }
                        try {
                                // Takes the value of the first query parameter only, up to the
                                // next "&": "…success.html?code=abc&state=x" gives "abc". With no
                                // query string, index 1 throws and ends in the catch block below.
                                String[] codes = url.split("\\?")[1].split("&")[0].split("=");
                                // The parameter's name is not checked: "code=abc" splits to
                                // ["code", "abc"] and uses "abc", while a bare "code" gives one
                                // element and falls through to finish below.
                                if (codes.length >= 2) {
                                        final String code = codes[1];
                                        SpLog.d(TAG, "認証コード取得");
                                        // The exchange blocks on the network, so it runs off the
                                        // main thread; the activity finishes on the main thread
                                        // once it is over.
                                        new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        try {
                                                                // Built with this activity as context, inside the
                                                                // worker thread, so the blocking exchange never runs
                                                                // on the UI thread.
                                                                MelvozaSPMixiClient mixiClient = new MelvozaSPMixiClient(
                                                                                MixiAuthorizeActivity.this);
                                                                // 【mixi】認証コードからアクセストークンを取得
                                                                MixiAccount mixiAccount = mixiClient
                                                                                .getAccessTokenByOAuth(code);
                                                                // Logs only whether each token is present, never its
                                                                // value.
                                                                SpLog.d(TAG, "AccessToken:"
                                                                                + (mixiAccount.getAccessToken() != null ? "(set)" : "null"));
                                                                SpLog.d(TAG, "RefreshToken:"
                                                                                + (mixiAccount.getRefreshToken() != null ? "(set)" : "null"));
                                                                SpLog.d(TAG, "Expire:" + mixiAccount.getExpire());
                                                                SpLog.d(TAG, "mixi登録！");
                                                                // Set on the worker thread before finish is posted,
                                                                // so the result is in place when the activity
                                                                // closes.
                                                                setResult(MixiAuthorizeActivity.RESULT_AUTHORIZE);
                                                        } catch (Exception e) {
                                                                // A failed exchange is only logged; the result code stays unset.
                                                                SpLog.d(TAG, "認証失敗", e);
                                                        }
                                                        // Placed after the try/catch so the activity closes
                                                        // whether or not the exchange succeeded.
                                                        runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                        finish();
                                                                }
                                                        });
                                                }
                                        }).start();
                                        // Skips the finish below; the worker thread closes the
                                        // activity once the exchange is over.
                                        return;
                                }
                        } catch (Exception e) {
                                // Also catches the index error from a success URL with no query
                                // string, then falls through to finish.
                                SpLog.d(TAG, "認証失敗", e);
                        }
                        // Reached on a success-page URL without a usable code (otherwise the
                        // exchange's thread finishes the activity); the caller must check the
                        // result code.
                        finish();
                }

                public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Flushes cookies after each page so session cookies set during sign-in
                        // are written out.
                        CookieSyncManager.getInstance().sync();
                }
        };

        @Override
        protected void onPause() {
                super.onPause();
                // Pushes pending cookies to storage whenever the activity leaves the foreground.
                CookieSyncManager.getInstance().sync();
        }

        @Override
        protected void onResume() {
                super.onResume();
                // Resumes syncing after onPause; pairs with the startSync in onCreate.
                CookieSyncManager.getInstance().startSync();
        }

        /**
         * Back first steps through the WebView's page history; once no page is left, the
         * activity's default key handling applies.
         */
        public boolean onKeyUp(int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
                        this.webView.goBack();
                        return false;
                }
                return super.onKeyUp(keyCode, event);
        }
}
