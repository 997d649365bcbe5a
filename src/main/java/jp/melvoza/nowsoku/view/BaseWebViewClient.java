/*
 * Records each page's URL through WebViewUtil as it starts loading, and shows a bundled error page
 * on load errors. HTTP authentication is answered with credentials the WebView has stored for the
 * host and realm.
 */
package jp.melvoza.nowsoku.view;

import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * アプリのWebViewの共通WebViewClientです。
 * 最後にリクエストしたURLを保持し、エラー時はエラーページを表示します。
 */
public class BaseWebViewClient extends WebViewClient {

    private static final String ERROR_PAGE = "file:///android_asset/webview_error.html";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        WebViewUtil.setLastUrl(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        view.loadUrl(ERROR_PAGE);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // HTTP認証用の ID とパスワードを取得
        String[] usernamePassword = view.getHttpAuthUsernamePassword(host, realm);
        // Only a stored user name and password pair is used; otherwise the default handling
        // cancels the request.
        if (usernamePassword != null && usernamePassword.length == 2) {
            handler.proceed(usernamePassword[0], usernamePassword[1]);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }
}
