/*
 * Tab content for HomeActivity that shows a pull-to-refresh web view. newInstance stores a URL or
 * a neta in the arguments. onCreateView resolves them through initNetaDto, shows the title and
 * news bar, loads the URL, then sets up the action bar and postbar. EmbeddedWebViewClient takes
 * over every link. Links that WebLogic does not take go through UrlParser back to onUrlParsed,
 * which routes each code to shared handling, a new tab, login, comments, a swipe activity or a tab
 * change. Any other code opens WebActivity. Started pages are parsed too, and loads with special
 * codes are stopped. The public web view methods act only while mIsWebViewAvailable is true.
 */
package jp.melvoza.nowsoku.fragment.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.actionbar.ActionBar;
import jp.melvoza.nowsoku.activity.HomeActivity;
import jp.melvoza.nowsoku.activity.WebActivity;
import jp.melvoza.nowsoku.constant.Urls;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.logic.FOX;
import jp.melvoza.nowsoku.logic.SummerCampaignLogic;
import jp.melvoza.nowsoku.logic.UrlParser;
import jp.melvoza.nowsoku.logic.UrlType;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.logic.WebLogic;
import jp.melvoza.nowsoku.pulltorefresh.PullToRefreshWebViewEx;
import jp.melvoza.nowsoku.tab.TabFragmentInterface;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.WebSettingUtil;
import jp.melvoza.nowsoku.view.BaseWebViewClient;
import jp.melvoza.nowsoku.view.WebViewUtil;

public class TabWebFragment extends AbstractWebFragment implements View.OnClickListener, UrlType, TabFragmentInterface {

    public static final  boolean DEBUG                 = false;                                  // !!! should be false on release !!!
    public static final  String  TAG                   = "TabWebFragment";

    private static final String  BUNDLE_KEY_URL        = "url";
    private static final String  BUNDLE_KEY_NETA       = "neta";
    private static final String  BUNDLE_KEY_SHOW_BACK  = "show_back";

    private ActionBar   mActionBar;
    /**
     * Holds the same view given to the parent through setWebView; this field is never cleared, so
     * mIsWebViewAvailable is what guards its use.
     */
    private WebView     mWebView;
    private ProgressBar mProgressBar;
    private WebLogic    mWebLogic;

    /**
     * True from the end of web view setup in onCreateView until onDestroyView.
     */
    private boolean mIsWebViewAvailable;

    /**
     * create instance
     */
    public static TabWebFragment newInstance(String url) {
        // No show_back value is stored, so onCreateView reads it as false and shows no back
        // button.
        DLog.d(TAG, "newInstance(url = %s)", url);
        TabWebFragment f = new TabWebFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_URL, url);
        f.setArguments(args);
        return f;
    }

    /**
     * create instance
     */
    public static TabWebFragment newInstance(String url, boolean showBack) {
        DLog.d(TAG, "newInstance(url = %s, showBack = %b)", url, showBack);
        TabWebFragment f = new TabWebFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_URL, url);
        args.putBoolean(BUNDLE_KEY_SHOW_BACK, showBack);
        f.setArguments(args);
        return f;
    }

    /**
     * create instance
     */
    public static TabWebFragment newInstance(NetaDto netaDto) {
        // The neta form always asks for a back button.
        DLog.d(TAG, "newInstance(netaDto = %s)", netaDto);
        TabWebFragment f = new TabWebFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_KEY_NETA, netaDto);
        args.putBoolean(BUNDLE_KEY_SHOW_BACK, true);
        f.setArguments(args);
        return f;
    }

//------------------------------------------------------------------------------
// LifeCycle
//------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created per fragment and used by the web view client to decide which links it handles
        // itself.
        mWebLogic = new WebLogic(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog.d(TAG, "onCreateView(%s)", savedInstanceState);

        final View layout = inflater.inflate(R.layout.fragment_tab_web, container, false);

        mActionBar = new ActionBar(getActivity(), layout);

        mProgressBar = (ProgressBar) layout.findViewById(R.id.tab_web_progress);

        final PullToRefreshWebViewEx pullToRefreshWebView = (PullToRefreshWebViewEx) layout.findViewById(R.id.tab_web_pulltorefresh);
        // The inner web view is also given to the parent, so lifecycle forwarding and the image
        // setter act on the same view.
        mWebView = pullToRefreshWebView.getRefreshableView();
        setWebView(mWebView);
        mWebView.requestFocus(View.FOCUS_DOWN);

        layout.findViewById(R.id.view_neta_title_btn_news).setOnClickListener(this);

        // The cookie is set before any page load in this method.
        FOX.setLtvCookie(getActivity());
        mWebView.setWebViewClient(new EmbeddedWebViewClient());
        WebSettingUtil.amebanowSetting(getActivity(), mWebView);
        // Set before the first load, so callbacks fired by that load already see the view as
        // available.
        mIsWebViewAvailable = true;

        if (!UserLogic.getInstance(getActivity()).isLogin()) {
            mActionBar.setBtnNoticeInvisible();
        }

        final Bundle bundle = getArguments();
        // Arguments are always set by newInstance; with none, nothing loads and the postbar is
        // never created.
        if (bundle != null) {
            final boolean showBack = bundle.getBoolean(BUNDLE_KEY_SHOW_BACK, false);
            // The title and news layouts start hidden; showTitle and initNewsbar show them again
            // only when the neta calls for it.
            layout.findViewById(R.id.view_neta_title_text_layout).setVisibility(View.GONE);
            layout.findViewById(R.id.view_neta_title_news_layout).setVisibility(View.GONE);

            final NetaDto netaDto = (NetaDto) bundle.getParcelable(BUNDLE_KEY_NETA);
            String url = bundle.getString(BUNDLE_KEY_URL);

            // A resolved neta's URL replaces the argument URL.
            final NetaDto neta = initNetaDto(netaDto, url);
            if (neta != null) {
                url = neta.getUrl();
                showTitle(layout, neta.getTitle(), true);
                initNewsbar(layout, neta);
            }

            if (showBack) {
                mActionBar.setBtnBackVisible();
            }

            DLog.d(TAG, "load init url %s", url);
            // url is null only when no neta was resolved and no URL was given. Then nothing loads
            // and the action bar and postbar setup is skipped, so updatePostbar later does
            // nothing.
            if (url != null) {
                // The URL is normalized for the summer campaign before loading.
                url = SummerCampaignLogic.normalizeSummerCampaign(getActivity(), url);
                DLog.d(TAG, "url = %s", url);
                mWebView.loadUrl(url);
                initActionbar();
                initPostbar(layout, this);
            }
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so calls made during or after teardown find no web view.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // This listener serves the news button and the two postbar views wired by initPostbar; any
        // other id is logged as critical.
        switch (v.getId()) {
        case R.id.view_neta_title_btn_news:
            onClickBtnNews();
            break;

        case R.id.view_postbar_image:
            onClickImgPost();
            break;

        case R.id.view_postbar_btn:
            onClickBtnPost();
            break;

        default:
            DLog.critical(TAG, "invalid view = " + v.getId());
            break;
        }
    }

    private void onClickBtnPost() {
        postNeta();
    }

    private void onClickBtnNews() {
        final NetaDto neta = getNetaDto();
        if (neta != null) {
            // The news URL opens in a web activity, and the view is tracked with the same URL.
            final String url = neta.paramsNewsUrl();
            ((HomeActivity) getActivity()).startWebActivity(url);
            MelvozaPatriotTracker.trackViewOtherDomain(url);
        }
    }

    private void onClickImgPost() {
        ((HomeActivity) getActivity()).selectTab(4, true);
    }

//------------------------------------------------------------------------------
// Public Methods
//------------------------------------------------------------------------------

    @Override
    public void onUrlParsed(int code, String url, Uri uri) {
        DLog.d(TAG, "onUrlParsed(code = %d, url = %s)", code, url);

        // Shared API actions come first; only codes they do not cover reach the switch.
        if (!onUrlParsedCommon(code, uri)) {
            switch (code) {
            case CODE_URL_NOW:
            case CODE_URL_MY_NOW:
            case CODE_URL_CAMPAIGN:
            case CODE_URL_SEARCH:
            case CODE_URL_NOW_HIROBA:
                ((HomeActivity) getActivity()).pushTab(TabWebFragment.newInstance(url, true), true);
                break;

            case CODE_URL_NETA_BATTLE:
                // A battle URL loads in place in this web view.
                loadUrl(url);
                break;

            // need login
            case CODE_URL_LOGIN:
                ((HomeActivity) getActivity()).login();
                break;
            case CODE_URL_DIALOG_LOGIN:
                ((HomeActivity) getActivity()).showLoginDialog();
                break;

            // comment
            case CODE_URL_COMMENT:
                onUrlParsedComment(uri);
                break;

            // swipe old
            case CODE_URL_SWIPE:
                startWebActivitySwipeOld(url, uri);
                break;

            // swipe new
            case CODE_URL_NOWSOKUAPI_OPEN_SWIPE_MODAL:
                startWebActivitySwipeNew(uri);
                break;

            // switch tab
            case CODE_URL_NOWSOKUAPI_CHANGE_TAB:
                onUrlParsedNowsokuChangeTab(uri, false);
                break;

            default:
                ((HomeActivity) getActivity()).startWebActivity(url);
                break;
            }
        }
    }

    /**
     * start web activity(swipe old)
     */
    private void startWebActivitySwipeOld(String url, Uri uri) {
        // The old swipe form opens the link URL itself, with the queryText parameter; the new form
        // reads its target from the url and title parameters.
        WebActivity.start(getActivity(), url, WebActivity.MODE_SWIPE, uri.getQueryParameter("queryText"));
    }

    /**
     * start web activity(swipe new)
     */
    private void startWebActivitySwipeNew(Uri uri) {
        WebActivity.start(getActivity(), uri.getQueryParameter("url"), WebActivity.MODE_SWIPE, uri.getQueryParameter("title"));
    }

    /**
     * switch tab by nowsoku
     */
    private void onUrlParsedNowsokuChangeTab(Uri uri, boolean hit) {
        // hit is false when the change comes through onUrlParsed and true when it comes from
        // onPageStarted; it is passed to the activity unchanged.
        DLog.d(TAG, "onUrlParsedNowsokuChangeTab(%s)", uri);
        final HomeActivity activity = (HomeActivity) getActivity();
        activity.nowsokuApiChangeTab(uri, hit);
    }

//------------------------------------------------------------------------------
// Public Methods
//------------------------------------------------------------------------------

    @Override
    public void onTabSelected() {
        DLog.d(TAG, "onTabSelected");
        // On each tab selection the notices refresh, and the postbar profile image refreshes if
        // the user is logged in.
        mActionBar.refreshNotice();
        updatePostbar();
    }

    public WebView getWebView() {
        // Returns null outside the view lifetime, so callers must check for null.
        return mIsWebViewAvailable ? mWebView : null;
    }

    public boolean canGoBack() {
        // Returns false when the view is unavailable rather than asking a torn-down web view.
        return mIsWebViewAvailable && mWebView != null ? mWebView.canGoBack() : false;
    }

    public void stopLoading() {
        if (mIsWebViewAvailable && mWebView != null) {
            mWebView.stopLoading();
        }
    }

    public void reload() {
        DLog.d(TAG, "(ENETER)reload");
        if (mIsWebViewAvailable && mWebView != null) {
            // Reloading goes through WebViewUtil instead of the web view's own reload.
            WebViewUtil.releadLastUrl(mWebView);
        }
    }

    public void goBack() {
        if (mIsWebViewAvailable && mWebView != null) {
            mWebView.goBack();
        }
    }

    public void loadUrl(String url) {
        if (mIsWebViewAvailable && mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

//------------------------------------------------------------------------------
// Private Methods
//------------------------------------------------------------------------------

    /**
     * show title view
     */
    private void showTitle(View layout, String title, boolean showFavorite) {
        // An empty or null title leaves the layout hidden, as set in onCreateView.
        if (!TextUtils.isEmpty(title)) {
            layout.findViewById(R.id.view_neta_title_text_layout).setVisibility(View.VISIBLE);
            final TextView txtText = (TextView) layout.findViewById(R.id.view_neta_title_text);
            txtText.setText(title);
        }
    }

    /**
     * initialize actionbar
     */
    private void initActionbar() {
        if (mActionBar != null) {
            mActionBar.refreshNotice();
            final HomeActivity activity = (HomeActivity) getActivity();
            // The settings button appears only when this fragment's tag maps to tab index 4.
            if (activity.getTabIndex(getTag()) == 4) {
                mActionBar.setBtnSettingVisible();
            }
        }
    }

    /**
     * initialize newsbar
     */
    private void initNewsbar(View layout, NetaDto neta) {
        // Only the news and yukan neta types show the news bar; other types keep it hidden.
        if (neta.getType() == NetaDto.TYPE_NEWS
            || neta.getType() == NetaDto.TYPE_YUKAN) {
            layout.findViewById(R.id.view_neta_title_news_layout).setVisibility(View.VISIBLE);
        }
    }

//------------------------------------------------------------------------------
// Local Classes
//------------------------------------------------------------------------------

    private class EmbeddedWebViewClient extends BaseWebViewClient {

        public static final String TAG = "EmbeddedWebViewClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DLog.d(TAG, "shoudOverrideUrlLoding(%s) : %s", url, TabWebFragment.this);
            // The method always returns true, so the web view never follows a link by itself. A
            // link that WebLogic does not take is parsed, and UrlParser calls back onUrlParsed on
            // this fragment.
            if (!mWebLogic.shouldOverrideUrlLoading(url)) {
                UrlParser.parse(url, TabWebFragment.this);
            }
           return true;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DLog.d(TAG, "onPageStarted(url = %s) : %s", url, TabWebFragment.this);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            // Loads started by loadUrl do not pass through shouldOverrideUrlLoading, so each
            // started URL is parsed here as well. urlParsed may stop the load, and then the shared
            // actions run for the same code.
            UrlParser.parse(url, new UrlType() {
                @Override
                public void onUrlParsed(int code, String url, Uri uri) {
                    urlParsed(view, code, url, uri);
                    onUrlParsedCommon(code, uri);
                }
            });
        }

        private void urlParsed(WebView webView, int code, String url, Uri uri) {
            // Each special code stops the load before acting, so the page does not open in this
            // view. OPEN_MODAL only stops, because onUrlParsedCommon opens the modal right
            // afterwards; all other codes let the page load.
            switch (code) {
                case CODE_URL_LOGIN:
                    webView.stopLoading();
                    ((HomeActivity) getActivity()).login();
                    break;
                case CODE_URL_DIALOG_LOGIN:
                    webView.stopLoading();
                    ((HomeActivity) getActivity()).showLoginDialog();
                    break;
                case CODE_URL_COMMENT:
                    webView.stopLoading();
                    onUrlParsedComment(uri);
                    break;
                case CODE_URL_SWIPE:
                    webView.stopLoading();
                    startWebActivitySwipeOld(url, uri);
                    break;
                case CODE_URL_NOWSOKUAPI_OPEN_MODAL:
                    webView.stopLoading();
                    break;
                case CODE_URL_NOWSOKUAPI_OPEN_SWIPE_MODAL:
                    webView.stopLoading();
                    startWebActivitySwipeNew(uri);
                    break;
                case CODE_URL_NOWSOKUAPI_CHANGE_TAB:
                    webView.stopLoading();
                    // Passes hit as true, unlike the link path through onUrlParsed.
                    onUrlParsedNowsokuChangeTab(uri, true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            DLog.d(TAG, "onPageFinished(%s)", url);
            super.onPageFinished(view, url);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            // The activity title follows the finished page's title.
            getActivity().setTitle(view.getTitle());
            // Only pages under the base URL are checked, and only while the app counts the user as
            // logged in. A btnApplogin match found there logs the app out.
            if (url.startsWith(Urls.URL_BASE) && UserLogic.getInstance(getActivity()).isLogin()) {
                WebViewUtil.find(view, "btnApplogin", new WebViewUtil.OnFindListener() {
                    @Override
                    public void onFound(String message) {
                        // logout
                        if (message.contains("btnApplogin")) {
                            final Activity activity = getActivity();
                            // The instanceof check also skips the logout when getActivity returns
                            // null, since null is never an instance.
                            if (activity instanceof HomeActivity) {
                                ((HomeActivity)activity).logout();
                            }
                        }
                    }
                });
            }
        }
    }

}
