/*
 * A full-screen translucent dialog that shows a web page in a WebView taken from a pull-to-refresh
 * container, built through its Builder, which carries the URL and two optional listeners. The
 * Builder constructor inflates the layout, wires three views to dismiss, installs the inner
 * WebViewClient, applies web settings, stores both listeners and only then loads the URL, so
 * callbacks from that load already see the listeners. Link clicks go to WebLogic first, and only
 * links it declines reach the override listener or, without one, load in place. Page start and
 * finish toggle the progress bar and are forwarded to the page listener.
 */
package jp.melvoza.nowsoku.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.logic.FOX;
import jp.melvoza.nowsoku.logic.WebLogic;
import jp.melvoza.nowsoku.pulltorefresh.PullToRefreshWebViewEx;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.WebSettingUtil;
import jp.melvoza.nowsoku.view.BaseWebViewClient;

public class NoticeDialog extends Dialog {
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Both constructors cast the context to Activity, so a non-Activity context fails with
     * ClassCastException.
     */
    private final WebLogic mWebLogic;
    private OnShouldOverrideUrlLoadingListener mListener;
    private OnPageStartedListener mOnPageStartedListener;

    /**
     * Builds only WebLogic and leaves the WebView, progress bar and listeners null, so the WebView
     * wrappers below cannot be used on an instance made this way.
     */
    protected NoticeDialog(Context context, int theme) {
        super(context, theme);
        mWebLogic = new WebLogic((Activity) context);
    }

    protected NoticeDialog(Context context, Builder builder) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notice);
        mWebLogic = new WebLogic((Activity) context);
        PullToRefreshWebViewEx pullToRefreshWebView = (PullToRefreshWebViewEx) findViewById(R.id.dialog_notice_pulltorefresh);
        mWebView = pullToRefreshWebView.getRefreshableView();
        FOX.setLtvCookie(context);
        mProgressBar = (ProgressBar) findViewById(R.id.dialog_notice_progress);
        Button btnClose = (Button) findViewById(R.id.dialog_notice_close_btn);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View layoutClose = findViewById(R.id.dialog_notice_close_layout);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A third view that also dismisses, so tapping the button, its surrounding layout or this
        // view all close the dialog the same way.
        View dummy = findViewById(R.id.dialog_notice_dummy);
        dummy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mWebView.setWebViewClient(new EmbeddedWebViewClient());
        WebSettingUtil.amebanowSetting(context, mWebView);
        // The dialog keeps the listener references the builder holds at this moment, so changing
        // the builder after create() does not affect this dialog.
        mListener = builder.mShouldOverrideUrlListener;
        mOnPageStartedListener = builder.mPageStartedListener;
        mWebView.loadUrl(builder.mUrl);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void reload() {
        mWebView.reload();
    }

    /**
     * Called by NoticeDialogFragment on dismiss; after it mWebView is null, so loadUrl, canGoBack,
     * goBack, stopLoading and reload would throw NullPointerException, and this must be the last
     * use of the dialog.
     */
    void destroyWebView() {
        WebLogic.destroyWebView(mWebView);
        mWebView = null;
    }

    /**
     * {@link BaseWebViewClient} のサブクラス
     */
    private class EmbeddedWebViewClient extends BaseWebViewClient {

        public static final String TAG = "EmbeddedWebViewClient";

        /**
         * Starts from true so the WebView never loads a link on its own. If WebLogic handles the
         * URL, true is returned at once. If it declines, the listener's answer is returned, or
         * with no listener the URL is loaded here and true is still returned.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = true;
            DLog.d(TAG, "shoudOverrideUrlLoding url = %s", url);
            if (!mWebLogic.shouldOverrideUrlLoading(url)) {
                // 第三者委譲
                if (mListener != null) {
                    ret = mListener.shouldOverrideUrlLoading(view, url);
                } else {
                    view.loadUrl(url);
                }
            }
            return ret;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // findViewById may return null, so the progress bar is only shown when the layout
            // provided it.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            DLog.d(TAG, "onPageStarted url = %s", url);
            if (mOnPageStartedListener != null) {
                mOnPageStartedListener.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            // The finish event goes to the same listener as onPageStarted, so one
            // OnPageStartedListener receives both halves of each load.
            if (mOnPageStartedListener != null) {
                mOnPageStartedListener.onPageFinished(view, url);
            }
        }
    }

    /**
     * {@link NoticeDialog} のBuilderクラス
     */
    public static class Builder {
        private final Context mContext;
        private OnShouldOverrideUrlLoadingListener mShouldOverrideUrlListener;
        private OnPageStartedListener mPageStartedListener;
        private String mUrl;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setOnShouldOverrideUrlLoadingListener(OnShouldOverrideUrlLoadingListener listener) {
            mShouldOverrideUrlListener = listener;
            return this;
        }

        public Builder setOnPageStartedListener(OnPageStartedListener listener) {
            mPageStartedListener = listener;
            return this;
        }

        /**
         * Passes the builder itself; the constructor reads its fields directly instead of
         * receiving them as arguments.
         */
        public NoticeDialog create() {
            return new NoticeDialog(mContext, this);
        }
    }

    public interface OnShouldOverrideUrlLoadingListener {
        /**
         * Its return value becomes the return of the WebViewClient's shouldOverrideUrlLoading, so
         * true stops the WebView from loading the link.
         */
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    public interface OnPageStartedListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onPageFinished(WebView view, String url);
    }
}
