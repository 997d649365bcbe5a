/*
 * Base fragment for screens built around a web view. A subclass hands over its web view through
 * setWebView, and this class then forwards resume, pause and destroy to it. The class also handles
 * the app URL actions that all web screens share: opening a modal, opening a browser and choosing
 * an image. For image choice, the page names a JavaScript setter function, which is kept across
 * recreation in saved state. The activity later passes the picked image to
 * setImageFromOpenImageSelector, and a handler calls that function in the page. initNetaDto must
 * run before initPostbar, because the postbar decision reads the neta and URL it stores.
 */
package jp.melvoza.nowsoku.fragment.web;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.activity.AbstractFragmentActivity;
import jp.melvoza.nowsoku.activity.WebActivity;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.logic.NetaLogic;
import jp.melvoza.nowsoku.logic.NowsokuApiLogic;
import jp.melvoza.nowsoku.logic.SummerCampaignLogic;
import jp.melvoza.nowsoku.logic.UrlParser;
import jp.melvoza.nowsoku.logic.UrlType;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.logic.WebLogic;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.WeakReferenceHandler;
import jp.melvoza.nowsoku.view.PostbarView;

abstract public class AbstractWebFragment extends Fragment {

    private static final String TAG = AbstractWebFragment.class.getSimpleName();

    /**
     * Set only by initNetaDto; null means no lookup matched the URL, which makes initPostbar and
     * postNeta take their no-neta paths.
     */
    private NetaDto mNetaDto;
    private WebView mWebView;
    private PostbarView mPostbar;
    /**
     * URL resolved by initNetaDto: the found neta's URL, or the raw input when nothing matched.
     */
    private String mUrl;

    // MSG_1
    private String mJsImageSetter;

//------------------------------------------------------------------------------
// LifeCycle
//------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state exists only on recreation; restoring the setter name lets an image result
        // that arrives afterwards still reach the page's function.
        if (savedInstanceState != null) {
            // MSG_1
            mJsImageSetter = savedInstanceState.getString("js_image_setter");
        }
    }

    @Override
    public void onResume() {
        DLog.d(TAG, "onResume");
        super.onResume();
        // Relies on setWebView having run; subclasses do this in onCreateView, which runs before
        // the fragment resumes.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        // The web view is paused before the fragment's own pause, the reverse of the order in
        // onResume.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // MSG_1
        outState.putString("js_image_setter", mJsImageSetter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // A queued image result would reach the web view after it is gone.
        mHandler.removeMessages(MSG_SET_IMAGE_OPEN_IMAGE_SELECTOR);
        // Clearing the field drops this fragment's hold on the destroyed view.
        WebLogic.destroyWebView(mWebView);
        mWebView = null;
        super.onDestroy();
    }

//------------------------------------------------------------------------------
// Protected Methods
//------------------------------------------------------------------------------

    /**
     * init webview
     */
    protected final void setWebView(WebView webView) {
        mWebView = webView;
    }

    /**
     * onUrlParsed
     *
     * @param code parsed code
     * @param uri
     * @return true if handled, false otherwise
     */
    protected final boolean onUrlParsedCommon(int code, Uri uri) {
        // Returns true only for the three shared API actions; any other code returns false so the
        // caller can route it, as TabWebFragment.onUrlParsed does.
        switch (code) {
        case UrlType.CODE_URL_NOWSOKUAPI_OPEN_MODAL: {
            onUrlParsedNowsokuOpenModal(uri);
            break;
        }

        case UrlType.CODE_URL_NOWSOKUAPI_OPEN_IMAGE_SELECTOR: {
            onUrlParsedNowsokuOpenImageSelector(uri);
            break;
        }

        case UrlType.CODE_URL_NOWSOKUAPI_OPEN_BROWSER: {
            onUrlParsedNowsokuOpenBrowser(uri);
            break;
        }

        default:
            return false;
        }
        return true;
    }

    /**
     * onUrlParsedComment(Uri)
     */
    protected final void onUrlParsedComment(final Uri uri) {
        DLog.d(TAG, "(ENTER)onUrlParsedComment(%s)", uri);

        final String melvozaId = uri.getQueryParameter("melvozaId");
        final String replyId = uri.getQueryParameter("entryId");
        final String quote = uri.getQueryParameter("quote");
        DLog.d(TAG, "onUrlParsedComment(melvozaId = %s, replyId = %s, quote = %s)", melvozaId, replyId, quote);

        // A quote parameter selects a quoting post; without one, the post is a reply and also
        // carries original and replyName. The entryId value goes out as replyId in both cases.
        if (quote == null) {
            // reply comment
            final String original = uri.getQueryParameter("original");
            final String replyName = uri.getQueryParameter("replyName");
            ((AbstractFragmentActivity) getActivity()).postReply(melvozaId, replyId, original, replyName);

        } else {
            // quote comment
            ((AbstractFragmentActivity) getActivity()).post(melvozaId, replyId, quote);
        }
    }

    /**
     * onUrlParsedNowsokuOpenModal
     */
    private void onUrlParsedNowsokuOpenModal(Uri uri) {
        DLog.d(TAG, "onUrlParsedNowsokuOpenModal(%s)", uri);
        final String url = uri.getQueryParameter("url");
        // getQueryParameter returns null when the link has no url parameter, and that null is
        // passed on as is.
        WebActivity.start(getActivity(), url);
    }

    /**
     * onUrlParsedNowsokuOpenImageSelector
     */
    private void onUrlParsedNowsokuOpenImageSelector(Uri uri) {
        DLog.d(TAG, "onUrlParsedNowsokuOpenImageSelector(%s)", uri);
        // The setter name is stored before the activity opens the selector, so it is already known
        // when the picked image comes back. getTag identifies this fragment to the activity.
        mJsImageSetter = uri.getQueryParameter("setter");
        ((AbstractFragmentActivity) getActivity()).nowsokuApiOpenImageSelector(uri, getTag());
    }

    /**
     * onUrlParsedNowsokuOpenBrowser
     */
    private void onUrlParsedNowsokuOpenBrowser(Uri uri) {
        DLog.d(TAG, "onUrlParsedNowsokuOpenBrowser(%s)", uri);
        NowsokuApiLogic.openBrowser(getActivity(), uri);
    }

    /**
     * MSG_1
     */
    private static final int MSG_SET_IMAGE_OPEN_IMAGE_SELECTOR = 1;
    /**
     * The handler receives this fragment as its reference, and handleMessage gets it back as ref
     * when a message is delivered.
     */
    private final AbstractWebFragmentHandler mHandler = new AbstractWebFragmentHandler(this);

    private static final class AbstractWebFragmentHandler extends WeakReferenceHandler<AbstractWebFragment> {
        AbstractWebFragmentHandler(AbstractWebFragment ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(AbstractWebFragment ref, Message msg) {
            // Messages with any other what value are ignored.
            switch (msg.what) {
            case MSG_SET_IMAGE_OPEN_IMAGE_SELECTOR:
                ref.onMsgSetImageFromOpenImageSelector((String) msg.obj);
                break;
            }
        }
    }

    /**
     * setImageFromOpenImageSelector
     */
    public void setImageFromOpenImageSelector(String dataUriScheme) {
        final Message msg = mHandler.obtainMessage(MSG_SET_IMAGE_OPEN_IMAGE_SELECTOR, dataUriScheme);
        // The image is delivered 100 ms later on the handler's thread, not at once; onDestroy
        // removes any message still pending.
        mHandler.sendMessageDelayed(msg, 100);
    }

    /**
     * onMsgSetImageFromOpenImageSelector
     */
    private void onMsgSetImageFromOpenImageSelector(String dataUriScheme) {
        DLog.d(TAG, "onMsgSetImageFromOpenImageSelector");
        StringBuilder url = new StringBuilder();
        // Example: setter "setImg" and data "data:image/png;base64,AAA" give
        // javascript:setImg('data:image/png;base64,AAA'), which the web view runs as script.
        url.append("javascript:").append(mJsImageSetter).append("('").append(dataUriScheme).append("')");
        mWebView.loadUrl(url.toString());
        DLog.d(TAG, "url = %s", url);
    }

    /**
     * init postbar
     */
    protected final void initPostbar(View layout, View.OnClickListener listener) {
        mPostbar = (PostbarView) layout.findViewById(R.id.postbar);

        final boolean isPostImage;
        // Without a neta, the postbar shows only for a my-now URL, and then without image posting;
        // otherwise it is hidden and no listeners are set. With a neta, image posting is on only
        // for the battle type.
        if (mNetaDto == null) {
            if (UrlParser.parse(mUrl) != UrlType.CODE_URL_MY_NOW) {
                mPostbar.hide();
                return;
            }
            isPostImage = false;
        } else {
            isPostImage = mNetaDto.getType() == NetaDto.TYPE_BATTLE;
        }

        // Both views share one listener, so the listener must tell them apart by view id.
        mPostbar.getPostButton().setOnClickListener(listener);
        mPostbar.getProfileImageView().setOnClickListener(listener);
        mPostbar.show(isPostImage);
    }

    /**
     * update postbar
     */
    protected final void updatePostbar() {
        // mPostbar is null until initPostbar runs; a postbar that is hidden is still assigned, so
        // it gets updated too.
        if (mPostbar != null) {
            final UserLogic userLogic = UserLogic.getInstance(getActivity());
            if (userLogic.isLogin()) {
                userLogic.setProfileImage(mPostbar.getProfileImageView());
            }
        }
    }

    /**
     * initialize netadto
     */
    protected final NetaDto initNetaDto(NetaDto neta, String url) {
        // Sources are tried in order: the neta passed in, a stored neta found by URL, a
        // summer-campaign neta, then a search-result neta. The first non-null one wins.
        mNetaDto = neta;

        if (mNetaDto == null) {
            mNetaDto = NetaLogic.getInstance(getActivity()).findNeta(url);
            if (mNetaDto != null) {
                // A neta found by URL gets id -1 instead of its stored id.
                mNetaDto.setId(-1L); // reset id
            }
        }

        if (mNetaDto == null) {
            mNetaDto = SummerCampaignLogic.find(getActivity(), url);
        }

        if (mNetaDto == null) {
            mNetaDto = NetaLogic.makeSearchResultNetaDto(url);
        }

        if (mNetaDto == null) {
            // uncovered url
            mUrl = url;
        } else {
            mUrl = mNetaDto.getUrl();
        }

        return mNetaDto;
    }

    /**
     * get neta dto
     */
    protected final NetaDto getNetaDto() {
        return mNetaDto;
    }

    /**
     * post neta
     */
    protected final void postNeta() {
        // With no neta the activity's no-argument post is used; otherwise the neta is passed
        // along.
        if (mNetaDto == null) {
            ((AbstractFragmentActivity) getActivity()).post();
        } else {
            ((AbstractFragmentActivity) getActivity()).post(mNetaDto);
        }
    }

}
