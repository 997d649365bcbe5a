/*
 * WebView that keeps the URL of its last requested page in a plain field; getLastUrl is null until
 * setLastUrl is called.
 */
package jp.melvoza.nowsoku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 最後にリクエストしたURLを保持するWebViewです。
 */
public class WebViewEx extends WebView {

    private String mLastUrl;

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getLastUrl() {
        return mLastUrl;
    }

    public void setLastUrl(String lastUrl) {
        mLastUrl = lastUrl;
    }
}
