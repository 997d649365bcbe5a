/*
 * Builds a full-window, translucent dialog and starts loading the Builder's URL as soon as the
 * dialog is constructed. The content is a WebView with a centred progress spinner, set on a dimmed
 * backdrop whose padding comes from the Builder. Builder gathers the URL, user agent, error page,
 * padding in dp and two optional listeners, and create() hands the Builder itself to the
 * constructor, which copies those values. The inner WebViewClient shows the spinner when a page
 * starts and hides it when the page finishes, and forwards both events to the page listener. It
 * sends link loads to the URL listener or keeps them in the same WebView, and replaces a failed
 * page with the error page. The public navigation methods delegate straight to the WebView.
 */
package jp.melvoza.framework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.melvoza.framework.utils.WebViewUtil;

public class WebDialog extends Dialog {

    private WebView mWebView;

    private ProgressBar mProgressBar;

    private OnShouldOverrideUrlLoadingListener mListener;

    private OnPageStartedListener mOnPageStartedListener;

    /**
     * Builds no layout and no WebView, so mWebView stays null here; canGoBack, stopLoading, goBack
     * and reload rely on it, and only the Builder constructor sets it.
     */
    protected WebDialog(Context context, int theme) {
        super(context, theme);
    }

    protected WebDialog(Context context, Builder builder) {
        // The translucent, title-less theme lets the app show through around the content, and the
        // layout background below tints that area.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Builder padding is in dp and is scaled to pixels here, with the cast truncating: 16 dp
        // at density 2.0 gives 32 px, and 15 dp at density 1.5 gives 22.5, stored as 22.
        int paddingLeft = (int) (dm.density * builder.paddingLeft);
        int paddingTop = (int) (dm.density * builder.paddingTop);
        int paddingRight = (int) (dm.density * builder.paddingRight);
        int paddingBottom = (int) (dm.density * builder.paddingBottom);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Alpha 0x66 is 102 of 255, so the padded border is black at about 40% opacity.
        layout.setBackgroundColor(Color.argb(0x66, 0x00, 0x00, 0x00));

        mProgressBar = new ProgressBar(context);

        mWebView = new WebView(context);
        // The client receives only the error page. It reads the listeners and progress bar through
        // this dialog's fields when its callbacks fire.
        mWebView.setWebViewClient(new EmbeddedWebViewClient(builder.errorPage));
        mWebView.setWebChromeClient(new WebViewChromeClient());
        WebViewUtil.applyBaseWebSettings(context, mWebView);
        WebViewUtil.setUserAgent(mWebView, builder.userAgent);

        // The WebView is added before the progress bar, so the bar is drawn above it in the
        // RelativeLayout.
        layout.addView(mWebView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams progressParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(mProgressBar, progressParams);
        setContentView(layout);

        // Done after setContentView so the dialog window fills the screen, and the Builder padding
        // alone decides how far the WebView is inset.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Both listeners are stored before loadUrl, so they are already set when callbacks for the
        // first page arrive.
        mListener = builder.listener;
        mOnPageStartedListener = builder.pageStartedListener;
        mWebView.loadUrl(builder.url);
    }

    public boolean canGoBack() {
        return this.mWebView.canGoBack();
    }

    public void stopLoading() {
        this.mWebView.stopLoading();
    }

    public void goBack() {
        this.mWebView.goBack();
    }

    public void reload() {
        this.mWebView.reload();
    }

    /**
     * Its fields are package-private and the WebDialog constructor reads them directly. Each
     * setter returns this for chaining. Padding defaults to 0, and the strings and listeners stay
     * null until they are set.
     */
    public static class Builder {
        int paddingLeft = 0;
        int paddingTop = 0;
        int paddingRight = 0;
        int paddingBottom = 0;

        String url;
        String userAgent;
        String errorPage;

        Context context;
        OnShouldOverrideUrlLoadingListener listener;

        OnPageStartedListener pageStartedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setErrorPage(String errorPage) {
            this.errorPage = errorPage;
            return this;
        }

        /**
         * The values are in dp, and the dialog converts them to pixels with the screen density.
         */
        public Builder setPadding(int left, int top, int right, int bottom) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            return this;
        }

        public Builder setOnShouldOverrideUrlLoadingListener(OnShouldOverrideUrlLoadingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOnPageStartedListener(OnPageStartedListener listener) {
            this.pageStartedListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog, and that dialog starts loading the URL at once, even
         * before show().
         */
        public WebDialog create() {
            return new WebDialog(context, this);
        }
    }

    class WebViewChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Make this site in Web SQL database have addional 5MB of storage.
            long estimatedSizeForDatabase = 5 * 1024 * 1024;
            // Passes a fixed 5 × 1024 × 1024 = 5,242,880 bytes, whatever estimatedSize,
            // currentQuota or totalUsedQuota hold.
            quotaUpdater.updateQuota(estimatedSizeForDatabase);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // NOP
        }
    }

    class EmbeddedWebViewClient extends WebViewClient {
        private static final boolean DEBUG = false;

        public static final String TAG = "EmbeddedWebViewClient";

        private String errorPage;

        EmbeddedWebViewClient(String errorPage) {
            this.errorPage = errorPage;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final boolean result;
            // If a listener is set, its return value is passed on to the WebView, and true means
            // the WebView does not load the URL itself. Without a listener, the URL is loaded in
            // this same WebView and true is returned, so the navigation stays inside the dialog.
            if (mListener != null) {
                result = mListener.shouldOverrideUrlLoading(view, url);
            } else {
                view.loadUrl(url);
                result = true;
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            // This one listener receives both start and finish events, and a null listener skips
            // the forwarding.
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

            if (mOnPageStartedListener != null) {
                mOnPageStartedListener.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error replaces the content with the Builder's error page URL.
            view.loadUrl(errorPage);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            // HTTP認証用の ID とパスワードを取得
            String[] usernamePassword = view.getHttpAuthUsernamePassword(host, realm);

            // Proceeds only when the WebView has a stored username and password pair for this host
            // and realm. Otherwise the request is cancelled, as WebViewClient does by default.
            if (usernamePassword != null && usernamePassword.length == 2) {
                // ID とパスワードをセットしてHTTP認証を実行
                handler.proceed(usernamePassword[0], usernamePassword[1]);
            } else {
                handler.cancel();
            }
        }
    }

    /**
     * Returning true tells the WebView the URL was handled and must not be loaded by it.
     */
    public interface OnShouldOverrideUrlLoadingListener {
        public boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    public interface OnPageStartedListener {
        public void onPageStarted(WebView view, String url, Bitmap favicon);

        public void onPageFinished(WebView view, String url);
    }
}
