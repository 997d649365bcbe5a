/*
 * Shows one web page in a pull-to-refresh WebView with back, forward and reload buttons and a post
 * bar. newInstance stores url, mode and title as arguments, and onCreateView reads them back,
 * loads the URL and shows one of two bars depending on the mode. EmbeddedWebViewClient blocks
 * every link the WebView would follow; links that WebLogic does not take are given to UrlParser
 * with this fragment, and onUrlParsed routes each code to login, comments, a tab change, or a page
 * load. A page load happens in place when its mode equals this fragment's mode, and in a new
 * WebActivity otherwise. mIsWebViewAvailable is true from onCreateView until onDestroyView and
 * guards every public WebView call.
 */
package jp.melvoza.nowsoku.fragment.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.activity.AbstractFragmentActivity;
import jp.melvoza.nowsoku.activity.WebActivity;
import jp.melvoza.nowsoku.logic.FOX;
import jp.melvoza.nowsoku.logic.UrlParser;
import jp.melvoza.nowsoku.logic.UrlType;
import jp.melvoza.nowsoku.logic.WebLogic;
import jp.melvoza.nowsoku.pulltorefresh.PullToRefreshWebViewEx;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.WebSettingUtil;
import jp.melvoza.nowsoku.view.BaseWebViewClient;
import jp.melvoza.nowsoku.view.WebViewUtil;

/**
 * WebViewTabよりも個別ページ開きたい時ようのFragment
 * 
 * 
 */
public class WebFragment extends AbstractWebFragment implements View.OnClickListener, UrlType {

    public static final String TAG = "WebFragment";
    public static final boolean DEBUG = false;
    
    private ProgressBar mProgressBar;
    private ImageButton mBtnBack, mBtnNext;
    private PullToRefreshWebViewEx mPullToRefresh;
    private WebView mWebView;
    private WebLogic mWebLogic;
    private boolean mIsWebViewAvailable;
    /**
     * Stays MODE_NORMAL when there are no arguments; startWebActivity compares against it to
     * choose between loading in place and starting a new activity.
     */
    private int mMode = WebActivity.MODE_NORMAL;
    
    /**
     * The keys "url", "mode" and "title" must match the ones onCreateView reads.
     */
    public static WebFragment newInstance(String url, int mode, String title){
        WebFragment f = new WebFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("mode", mode);
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //前回のものがまだ残っているようなので破棄
        if(mWebView != null){
            // The fragment object can outlive its view, so a WebView kept from the last view is
            // destroyed before a new one is taken from the freshly inflated layout.
            WebLogic.destroyWebView(mWebView);
            mWebView = null;
        }
        mWebLogic = new WebLogic(getActivity());
        
        View v = inflater.inflate(R.layout.fragment_web, container, false);
        TextView txtTitle = (TextView) v.findViewById(R.id.web_actionbar_txt_title);
        mProgressBar = (ProgressBar) v.findViewById(R.id.web_progress);
        
        mBtnBack = (ImageButton) v.findViewById(R.id.web_btn_back);
        mBtnNext = (ImageButton) v.findViewById(R.id.web_btn_next);
        
        mBtnBack.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        v.findViewById(R.id.web_btn_reload).setOnClickListener(this);
        v.findViewById(R.id.web_actionbar_btn_back).setOnClickListener(this);
        
        mPullToRefresh = (PullToRefreshWebViewEx) v.findViewById(R.id.web_pulltorefresh);
        mWebView = mPullToRefresh.getRefreshableView();
        setWebView(mWebView);
        
        FOX.setLtvCookie(getActivity());
        
        // The client is installed before the first loadUrl so the first page also goes through
        // onPageStarted and onPageFinished.
        mWebView.setWebViewClient(new EmbeddedWebViewClient());
        WebSettingUtil.amebanowSetting(getActivity(), mWebView);
        
        // Cleared again in onDestroyView; until then the public navigation methods act on
        // mWebView.
        mIsWebViewAvailable = true;

        Bundle args = getArguments();
        if(args != null){
            // Bundle.getInt yields 0 when the key is absent, so arguments without "mode" replace
            // the MODE_NORMAL default with 0.
            mMode = args.getInt("mode");
            String url = args.getString("url");
            String title = args.getString("title");
            mWebView.loadUrl(url);
            txtTitle.setText(title);
            
            DLog.d(TAG, "load init mode = %d, url = %s", mMode, url);

            initNetaDto(null, url);
        }
        
        // Both buttons start disabled, and the client enables them once the WebView has history.
        mBtnBack.setEnabled(false);
        mBtnNext.setEnabled(false);

        // Swipe mode starts with pull-down off; the client turns it back on for load errors and
        // for the bundled error page.
        mPullToRefresh.setEnabledPullDown(mMode != WebActivity.MODE_SWIPE);

        // Exactly one bar stays visible: swipe mode hides the bottom navigation, and every other
        // mode hides the overriding action bar.
        if(mMode == WebActivity.MODE_SWIPE){
            v.findViewById(R.id.web_navi_layout).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.web_layout_override_actionbar).setVisibility(View.GONE);
        }
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The post bar is bound to the activity content root with this fragment as listener, so
        // its button reaches onClick as view_postbar_btn.
        initPostbar(getActivity().findViewById(android.R.id.content), this);
        ((AbstractFragmentActivity) getActivity()).initStatusbar();
    }
    
    @Override
    public void onDestroyView() {
        // The flag is cleared before super so that getWebView returns null and the navigation
        // methods do nothing once the view is gone; mWebView itself stays set until the next
        // onCreateView destroys it.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
        case R.id.web_btn_next:
            goForward();
            break;
            
        case R.id.web_btn_reload:
            if(mIsWebViewAvailable && mWebView != null){
                WebViewUtil.releadLastUrl(mWebView);
            }
            break;
            
        case R.id.web_btn_back:
            goBack();
            break;
            
        case R.id.web_actionbar_btn_back:
            getActivity().finish();
            break;
            
        case R.id.view_postbar_btn:
            onClickBtnPost();
            break;
            
        default:
            // An unrecognized id is only logged; nothing else happens.
            DLog.critical(TAG, "unknown view : %d", id);
            break;
        }
    }

    private void onClickBtnPost() {
        postNeta();
    }

    public WebView getWebView(){
        // Returns null after onDestroyView even though the field still holds the old WebView.
        return (mIsWebViewAvailable) ?  mWebView : null;
    }

    public boolean canGoBack() {
        return (mIsWebViewAvailable && mWebView != null) ? mWebView.canGoBack() : false;
    }

    public void stopLoading() {
        if(mIsWebViewAvailable && mWebView != null){
            mWebView.stopLoading();
        }
    }
    
    public void goBack() {
        if(mIsWebViewAvailable && mWebView != null){
            mWebView.goBack();
        }
    }
    
    public void goForward() {
        if(mIsWebViewAvailable && mWebView != null){
            mWebView.goForward();
        }
    }

    public void loadUrl(String url) {
        if(mIsWebViewAvailable && mWebView != null){
            mWebView.loadUrl(url);
        }
    }

    /**
     * Codes that onUrlParsedCommon accepts (it returns true) stop here; the switch handles the
     * rest.
     */
    @Override
    public void onUrlParsed(int code, String url, final Uri uri){
        DLog.d(TAG, "onUrlParsed(code = %d, url = %s)", code, url);
        
        if(onUrlParsedCommon(code, uri)){
            return;
        }
        
        switch(code){
        case CODE_URL_LOGIN:
        case CODE_URL_DIALOG_LOGIN:
            ((AbstractFragmentActivity) getActivity()).login();
            break;

        case CODE_URL_COMMENT:
            onUrlParsedComment(uri);
            break;
            
        case CODE_URL_SWIPE:
            startWebActivity(url, uri, WebActivity.MODE_SWIPE, false);
            break;
            
        case CODE_URL_NOWSOKUAPI_OPEN_SWIPE_MODAL:
            // The page to open comes from the "url" query parameter, not from the raw link, and
            // isNowsokuApi=true makes the title come from "title".
            startWebActivity(uri.getQueryParameter("url"), uri,
                    WebActivity.MODE_SWIPE, true);
            break;
            
        case CODE_URL_NOWSOKUAPI_CHANGE_TAB:
            onUrlParsedNowsokuChangeTab(uri);
            break;
            
        default:
            // Any other link is treated as a normal page. A normal-mode fragment loads it in
            // place, while a swipe-mode fragment starts a normal WebActivity.
            startWebActivity(url, uri, WebActivity.MODE_NORMAL, true);
            break;
        }
    }
    
    /**
     * Example: in a MODE_NORMAL fragment, a CODE_URL_SWIPE link has mode != mMode, so a
     * WebActivity starts with the title taken from "queryText". A title is looked up only for
     * swipe mode; normal mode passes null.
     */
    private void startWebActivity(String url, Uri uri, int mode, boolean isNowsokuApi){
        if(mode == mMode){
            loadUrl(url);
        } else {
            String title = null;
            if(mode == WebActivity.MODE_SWIPE){
                title = (isNowsokuApi)
                        ? uri.getQueryParameter("title") : uri.getQueryParameter("queryText");
            }
            WebActivity.start(getActivity(), url, mode, title);
        }
    }

    private void onUrlParsedNowsokuChangeTab(Uri uri){
        DLog.d(TAG, "onUrlParsedNowsokuChangeTab(%s)", uri);
        
        // The "id" query value goes back as a result extra, and the activity finishes so its
        // caller receives it.
        String id = uri.getQueryParameter("id");
        Intent data = new Intent();
        data.putExtra("jp.melvoza.nowsoku.changetab", id);
        
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    private class EmbeddedWebViewClient extends BaseWebViewClient{
        public static final String TAG = "EmbeddedWebViewClient";
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DLog.d(TAG, "shoudOverrideUrlLoding url = %s", url);

            // When WebLogic.shouldOverrideUrlLoading returns false, the URL goes to UrlParser.
            // True is returned in every case, so the WebView never follows a link by itself; any
            // in-place navigation comes from loadUrl.
            if(!mWebLogic.shouldOverrideUrlLoading(url)){
                UrlParser.parse(url, WebFragment.this);
            }
            
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            View actionBar = getActivity().findViewById(android.R.id.content);
            
            // Every new page resets the post data to its URL and rebuilds the post bar for it.
            initNetaDto(null, url);
            initPostbar(actionBar, WebFragment.this);
            
            if(mProgressBar != null){
                mProgressBar.setVisibility(View.VISIBLE);
            }

            // The back and forward states are refreshed when a load starts; onPageFinished
            // refreshes only the back button.
            if(view.canGoBack()){
                mBtnBack.setEnabled(true);
            } else {
                mBtnBack.setEnabled(false);
            }
            
            if(view.canGoForward()){
                mBtnNext.setEnabled(true);
            } else {
                mBtnNext.setEnabled(false);
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            DLog.d(TAG, "(ENTER)onPageFinished(%s)", url);
            
            super.onPageFinished(view, url);
            if(mProgressBar != null){
                mProgressBar.setVisibility(View.GONE);
            }
            
            // The activity title follows the loaded page's title.
            getActivity().setTitle(view.getTitle());

            if(view.canGoBack()){
                mBtnBack.setEnabled(true);
            } else {
                mBtnBack.setEnabled(false);
            }

            // In swipe mode, pull-to-refresh works only on the bundled error page, so after a
            // failed load the user can pull to retry; any other page disables it again.
            if(mMode == WebActivity.MODE_SWIPE){
                mPullToRefresh.setEnabledPullDown("file:///android_asset/webview_error.html".equals(url));
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A load error enables pull-down in every mode, not only in swipe mode.
            mPullToRefresh.setEnabledPullDown(true);
        }
    }
}
