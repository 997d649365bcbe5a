package jp.melvoza.amebasp.common.android.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.melvoza.amebasp.common.android.util.SpLog;

public class FacebookAuthorizeActivity extends Activity {
    public static final int AUTHORIZE_REQUEST_CODE = 65438;
    /**
     * Set only when the background exchange completes without throwing; otherwise the activity
     * finishes with the default canceled result.
     */
    public static final int RESULT_AUTHORIZE = 65437;

    /**
     * ログ出力向けTAG
     */
    private static final String TAG = FacebookAuthorizeActivity.class.getSimpleName();

    /**
     * FILL_PARENT
     */
    private final int FP = ViewGroup.LayoutParams.FILL_PARENT;

    /**
     * WRAP_CONTENT
     */
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * WebView
     */
    private WebView webView;

    /**
     * 初期化済みフラグ
     */
    private boolean initFlag = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setContentView(webView, new ViewGroup.LayoutParams(FP, FP));
        // Reset on each creation so a new instance accepts one success redirect.
        initFlag = true;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CustomWebViewClient());
        FacebookOAuthManager oauthManager = new FacebookOAuthManager(FacebookAuthorizeActivity.this);

        // Cookieの有効化
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        webView.loadUrl(oauthManager.buildAuthorizeUri().toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sync runs while the screen is up; pause and page finish also flush the cookies at once.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean retValue = false;
        // Back steps through WebView history first and then returns false; only with no history
        // does the key go to the activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
        } else {
            retValue = super.onKeyUp(keyCode, event);
        }
        return retValue;
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            SpLog.d(TAG, "shouldOverrideUrlLoading URL=" + url);
            boolean retValue = true;
            try {
                // initFlag is cleared before parsing, so a second success redirect falls through
                // to default loading and onPageStarted then finishes the activity.
                if (initFlag && url.startsWith("fbconnect://success") && (url.indexOf("?code") != -1)) {
                    SpLog.d(TAG, "onPageStarted URL=" + url);
                    initFlag = false;
                    // Takes the first query parameter and splits it at =, e.g. ?code=AB&state=x
                    // gives [code, AB]; ?code with no = gives one part.
                    String[] aryCode = url.split("\\?")[1].split("&")[0].split("=");
                    if (aryCode.length >= 2) {
                        final String code = aryCode[1];
                        // The exchange blocks on the network, so it runs off the main thread; the
                        // activity finishes on the main thread once it is over.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MelvozaSPFacebookClient facebookClient = new MelvozaSPFacebookClient(FacebookAuthorizeActivity.this);
                                    facebookClient.getAccessTokenByOAuth(code);

                                    SpLog.d(TAG, "Facebook登録！");
                                    // setResult runs before finish is queued on the UI thread, so
                                    // the result is in place when the activity closes.
                                    setResult(RESULT_AUTHORIZE);
                                } catch (Exception e) {
                                    SpLog.d(TAG, "認証失敗", e);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        }).start();
                        return retValue;
                    }
                    // A code parameter with no value ends the flow without an exchange and with
                    // the default result.
                    finish();
                    return retValue;
                }
            } catch (Exception e) {
                SpLog.d(TAG, "認証失敗", e);
            }
            // Any other URL, or a redirect that cannot be parsed, falls through to the default loading.
            retValue = super.shouldOverrideUrlLoading(view, url);
            return retValue;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Starting to load the success URL itself closes the activity; this catches success
            // redirects that shouldOverrideUrlLoading passed on.
            if (!url.startsWith("fbconnect://success")) {
                SpLog.d(TAG, "onPageStarted URL=" + url);
                super.onPageStarted(view, url, favicon);
            } else {
                FacebookAuthorizeActivity.this.finish();
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            SpLog.d(TAG, "onPageFinished URL=" + url);
            CookieSyncManager.getInstance().sync();
        }
    }
}
