/*
 * Wraps a WebViewEx in the pull-to-refresh library's container, so that pulling down at the top of
 * the page reloads the last URL and the refresh indicator closes once the page finishes loading.
 * Each constructor registers the shared refresh listener and this instance's chrome client.
 * Pulling up is switched off, and pulling down can be turned off with setEnabledPullDown.
 */
package jp.melvoza.nowsoku.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.view.WebViewEx;
import jp.melvoza.nowsoku.view.WebViewUtil;

public class PullToRefreshWebViewEx extends PullToRefreshBase<WebView> {

    private boolean mIsEnablePullDown = true;

    private static final String TAG = PullToRefreshWebViewEx.class.getSimpleName();

    public PullToRefreshWebViewEx(Context context) {
        super(context);
        setOnRefreshListener(ON_REFRESH_LISTENER);
        // Field initializers run after super() returns, so mChromeClient is already set when each
        // constructor body hands it to the WebView.
        getRefreshableView().setWebChromeClient(mChromeClient);
    }

    public PullToRefreshWebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(ON_REFRESH_LISTENER);
        getRefreshableView().setWebChromeClient(mChromeClient);
    }

    public PullToRefreshWebViewEx(Context context, Mode mode) {
        super(context, mode);
        setOnRefreshListener(ON_REFRESH_LISTENER);
        getRefreshableView().setWebChromeClient(mChromeClient);
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        WebView webView;
        webView = new WebViewEx(context, attrs);

        webView.setId(R.id.webview);
        return webView;
    }

    @Override
    protected boolean isReadyForPullDown() {
        // Pull-down starts only while it is enabled and the page is scrolled to its very top,
        // where scrollY is 0.
        return mIsEnablePullDown ? getRefreshableView().getScrollY() == 0 : false;
    }

    @Override
    protected boolean isReadyForPullUp() {
        return false;
    }

    public void setEnabledPullDown(boolean isEnabled) {
        mIsEnablePullDown = isEnabled;
    }

    /**
     * Static and shared by all instances; it keeps no state and acts only on the view passed in.
     */
    private static final OnRefreshListener<WebView> ON_REFRESH_LISTENER = new OnRefreshListener<WebView>() {
        @Override
        public void onRefresh(PullToRefreshBase<WebView> refreshView) {
            DLog.d(TAG , "(ENTER)onRefresh");
            WebView webView = refreshView.getRefreshableView();
            WebViewUtil.releadLastUrl(webView);
        }
    };

    private final WebChromeClient mChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress 100 means loading has finished, which closes the refresh indicator started
            // by the pull.
            if (newProgress == 100) {
                onRefreshComplete();
            }
        }
    };

}
