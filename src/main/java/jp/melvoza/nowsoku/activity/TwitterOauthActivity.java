/*
 * Runs a Twitter OAuth 1.0a login inside a WebView and saves the resulting access token. onCreate
 * calls TwitterLogic.logout, shows a progress dialog and starts a background task that builds an
 * OAuthAuthorization with the consumer credentials, fetches a request token bound to the callback
 * URI and returns its authorization URL for the WebView to load. A WebViewClient watches for a
 * page under the callback URI, cuts the verifier out of its URL and exchanges it, with the request
 * token, for an access token on a second background task. The request token is kept in a field and
 * the authorization in a static field between the two tasks, so the exchange depends on the first
 * task having set both. On success the token is stored and RESULT_OK is set; any failure shows an
 * error toast and finishes without setting a result.
 */
package jp.melvoza.nowsoku.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bugsense.trace.BugSenseHandler;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.logic.FOX;
import jp.melvoza.nowsoku.logic.TwitterLogic;
import jp.melvoza.nowsoku.util.ToastUtil;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class TwitterOauthActivity extends Activity {
    /**
     * Marker the callback URL is split on; the text after its first occurrence, up to any later
     * occurrence, becomes the verifier.
     */
    private static final String VERIFIER = "oauth_verifier=";

    /**
     * Extra key under which start stores its boolean argument.
     */
    private static final String EXTRA_KEY = "key";

    /* oauth */
    private static OAuthAuthorization sOAuth;

    /**
     * Callback sent with the request token; after the user authorizes, the WebView is redirected
     * here, and onPageFinished detects it by prefix.
     */
    private static final String CALLBACK_URI = "nowsoku://CallBackActivity";

    private Context mContext;
    /**
     * Null whenever progressDismiss has closed the dialog, which lets progressShow create a new
     * one.
     */
    private Dialog mProgressDialog;
    /**
     * Written by the first background task and read again by the access-token exchange, which
     * needs the same request token.
     */
    private RequestToken mRequestToken;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_twitter_oauth);

        mContext = this;
        // Stays up until the first page finishes loading in the WebView or until the request-token
        // fetch fails.
        progressShow(getString(R.string.progressmessage));
        TwitterLogic logic = new TwitterLogic(this);
        logic.logout();
        mWebView = (WebView) findViewById(R.id.webview);
        FOX.setLtvCookie(mContext);

        // The request-token fetch is a network call, so it runs off the main thread; the flow
        // continues in onPostExecute.
        new TwitterAsyncTask().execute();
    }

    private void progressShow(CharSequence message) {
        try {
            // Skips when a dialog is already showing, so repeated onPageStarted calls do not stack
            // dialogs, and when the activity is finishing.
            if ((mProgressDialog == null || !mProgressDialog.isShowing()) && !isFinishing()) {
                mProgressDialog = ProgressDialog.show(this, null, message, false, false);
            }
        } catch (Exception e) {
            // Window errors from showing the dialog are only logged; the login flow goes on
            // without it.
            e.printStackTrace();
        }
    }

    private void progressDismiss() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * {@link TwitterOauthActivity}を開く
     *
     * @param activity Activity
     * @param key      キー
     */
    public static void start(Activity activity, boolean key) {
        // Callers receive the outcome in onActivityResult with request code 2.
        Intent i = new Intent(activity, TwitterOauthActivity.class);
        i.putExtra(EXTRA_KEY, key);
        activity.startActivityForResult(i, 2);
    }



    /**
     * Twitter連携 非同期処理
     */
    private class TwitterAsyncTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... arg) {
            String url = null;
            // URL取得
            Configuration conf = ConfigurationContext.getInstance();
            // Kept in a static field so the WebViewClient's exchange task uses this same
            // authorization object.
            sOAuth = new OAuthAuthorization(conf);
            // ここでconsumerKeyとconsumerSecrete
            sOAuth.setOAuthConsumer(
                    "YOUR_TWITTER_CONSUMER_KEY",
                    "YOUR_TWITTER_CONSUMER_SECRET");
            try {
                // A TwitterException returns a null URL, which onPostExecute turns into the error
                // toast and finish.
                mRequestToken = sOAuth.getOAuthRequestToken(CALLBACK_URI);
            } catch (TwitterException e) {
                return url;
            }
            if (mRequestToken != null) {
                url = mRequestToken.getAuthorizationURL();
            }
            return url;
        }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public final void onPostExecute(String url) {
            // URLが取れなかった場合はエラーを投げる
            if (url == null) {
                // The dialog is dismissed here because no page will load to dismiss it.
                progressDismiss();
                ToastUtil.showLongToast(mContext, R.string.activity_twiter_oauth_error);
                finish();
                return;
            }
            mWebView.loadUrl(url);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // 認証完了までのコントローラ
            mWebView.setWebViewClient(new TwitterWebViewClient());
        }
    }

    /**
     * OAuth1.0で必要なvaluesを取得するためのWebViewClient
     */
    private final class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressDismiss();
            if (url.startsWith(CALLBACK_URI)) {
                String[] urlParameters = url.split(VERIFIER);
                // パラメータが取得できなかったらエラーを投げて終了
                if (urlParameters.length < 2) {
                    // Without the marker split returns a single element, so there is no verifier
                    // to exchange.
                    ToastUtil.showLongToast(mContext, R.string.activity_twiter_oauth_error);
                    finish();
                    return;
                }
                // The exchange is a network call, so it runs off the main thread, like the request
                // token's; its result is handled back on the main thread.
                new AsyncTask<String, Void, AccessToken>() {
                    @Override
                    protected AccessToken doInBackground(String... verifier) {
                        try {
                            // verifier[0] is urlParameters[1] passed to execute; mRequestToken
                            // must be the token the authorization URL was built from.
                            return sOAuth.getOAuthAccessToken(mRequestToken, verifier[0]);
                        } catch (TwitterException e) {
                            // Failure is reported as null so onPostExecute takes the error branch.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(AccessToken aToken) {
                        if (aToken == null) {
                            ToastUtil.showLongToast(mContext, R.string.activity_twiter_oauth_error);
                            finish();
                            return;
                        }
                        // Save Token Infomation
                        TwitterLogic logic = new TwitterLogic(getApplicationContext());
                        logic.setToken(aToken.getToken(), aToken.getTokenSecret());
                        ToastUtil.showLongToast(mContext, R.string.activity_post_login);

                        Intent i = new Intent();

                        // The intent carries no extras; callers only see RESULT_OK.
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }.execute(urlParameters[1]);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs on every navigation; progressShow ignores the call while a dialog is already
            // up.
            progressShow(getString(R.string.activity_twiter_oauth_loading));

            super.onPageStarted(view, url, favicon);
        }

    }
}
