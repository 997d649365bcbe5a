/*
 * Decides which WebView navigations leave the app, and tears a WebView down.
 * shouldOverrideUrlLoading lets http, https, javascript and nowsokuApi URLs stay in the WebView
 * and sends any other scheme to an external activity. destroyWebView takes a view out of its
 * parent and then releases it.
 */
package jp.melvoza.nowsoku.logic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import jp.melvoza.nowsoku.utils.DLog;

/**
 * WebView用ロジック
 */
public final class WebLogic {

    private static final String TAG = WebLogic.class.getSimpleName();

    /**
     * A weak reference, so this object does not keep a finished Activity alive.
     */
    private final WeakReference<Activity> mActivity;

    public WebLogic(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    public boolean shouldOverrideUrlLoading(String url) {

        Uri uri = Uri.parse(url);
        boolean used = false;

        // The do/while(false) works as a block that can be left with break; each break fixes the
        // return value.
        do {

            if (uri == null) {
                break;
            }

            String scheme = uri.getScheme();
            // These schemes return false, so the WebView loads them itself.
            if ("http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme)
                    || "javascript".equalsIgnoreCase(scheme)
                    || "nowsokuApi".equalsIgnoreCase(scheme)) {
                break;
            }

            Activity activity = mActivity.get();
            if (activity == null) {
                // If the Activity is gone, the URL is still consumed, so the WebView does not try
                // to load it.
                used = true;
                break;
            }
            try {
                // 外部アプリで開く
                Intent intent = new Intent();
                // NEW_TASK starts the target in its own task, apart from this Activity's.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);

                activity.startActivity(intent);

            } catch (ActivityNotFoundException e) {

                String msg = "failed startActivity : " + url;
                DLog.critical(TAG, msg);
                GATrackerV2.trackEventHandledExcepton(e);

            }

            // Also true after a failed launch, so a "mailto:" URL with no handler is logged and
            // dropped instead of loaded in the WebView.
            used = true;

        } while (false);

        return used;
    }

    /**
     * WebViewを破棄する
     * @param webView webView
     */
    public static void destroyWebView(WebView webView) {

        if (webView == null) {
            return;
        }

        // remove WebView from parent view.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }

        webView.clearView();
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.clearCache(false);
        webView.destroyDrawingCache();
        // Comes last; the view must not be used after this.
        webView.destroy();
    }
}
