/*
 * Runs the Twitter PIN-based OAuth flow inside a WebView and stores the resulting account.
 * onCreate fetches a request token on a background thread, then loads its authorization page on
 * the main thread through the shared handler. When a page at the authorize address finishes
 * loading, injected JavaScript returns the page HTML through a JS prompt, and WebViewTrace
 * searches it for a PIN inside a code element. The PIN starts a TwitterAuthorizeTask that
 * exchanges it, with the stored request token, for an access token in the background, saves it and
 * finishes the activity, leaving RESULT_AUTHORIZE on success and RESULT_CANCELED otherwise.
 */
package jp.melvoza.amebasp.common.android.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.amebasp.common.android.util.SpLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Twitter認証(PINコード取得)用Activityクラス
 *
 */
public class TwitterAuthorizeActivity extends Activity {
    private static final String TAG = TwitterAuthorizeActivity.class.getSimpleName();

    /**
     * Only pages loaded at exactly this address get their HTML extracted; onJsPrompt checks it
     * too, so prompts from other pages reach the default handler.
     */
    private static final String PINCODE_URL = "https://api.twitter.com/oauth/authorize";

    /**
     * Default value of the injected prompt; onJsPrompt treats a prompt as a trace only when both
     * the url and this value match.
     */
    private static final String TRACE_PROMPT = "trace";

    public static final int AUTHORIZE_REQUEST_CODE = 0xFF9C;
    /**
     * Set only after the access token is obtained and saved; any other exit keeps the
     * RESULT_CANCELED set in onCreate.
     */
    public static final int RESULT_AUTHORIZE = 0xFF9B;

    /**
     * Managed dialog id: onCreateDialog builds the progress dialog for it, and
     * TwitterAuthorizeTask shows and dismisses it.
     */
    private static final int DIALOG_AUTH = 100123;

    private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Written by the background thread in onCreate and read on the main thread and by authorize;
     * null means the token could not be fetched.
     */
    private RequestToken requestToken = null;

    /**
     * Created while the activity is being built on the main thread, so runnables posted to it run
     * where the WebView may be touched.
     */
    private Handler handler = new Handler();

    private LinearLayout linearLayout = null;

    private WebView webView = null;

    private LinearLayout pincodeLayout = null;
    private EditText editpin = null;
    private Button btnpin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 表示レイアウト設定
        linearLayout = new LinearLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FP, FP);
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(linearLayout);

        // WebViewの設定
        webView = new WebView(this);
        // Weight 1.0 lets the WebView take the remaining space in the vertical layout.
        LinearLayout.LayoutParams wvLp = new LinearLayout.LayoutParams(WC, WC, 1.0f);
        webView.setLayoutParams(wvLp);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        linearLayout.addView(webView);

        // Default result, so backing out or any failure reports RESULT_CANCELED unless authorize
        // later replaces it.
        setResult(Activity.RESULT_CANCELED);

        // リクエストトークンの取得
        MelvozaSPTwitterClient twitterOAuthClient = new MelvozaSPTwitterClient();
        TwitterFactory twitterFactory = twitterOAuthClient.createTwitterFactory();
        final Twitter twitter = twitterFactory.getInstance();
        // The request token comes over the network, so it is fetched off the main thread; the
        // page is loaded on the main thread once the token is at hand.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "";
                try {
                    requestToken = twitter.getOAuthRequestToken();
                    url = requestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    SpLog.d(TAG, "error", e);
                }
                final String authorizationUrl = url;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a request token the activity finishes; the empty url is still
                        // loaded.
                        if (requestToken == null) {
                            finish();
                        }
                        webView.loadUrl(authorizationUrl);
                    }
                });
            }
        }).start();

        // JavaScript must be on for the prompt call injected in onPageFinished to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                    JsPromptResult result) {
                if (PINCODE_URL.equals(url) && TRACE_PROMPT.equals(defaultValue)) {
                    // Confirming completes the prompt without showing a dialog, and returning true
                    // tells the WebView the prompt was handled.
                    result.confirm();
                    // The message is the page's outer HTML; null is turned into an empty string so
                    // the pattern match still has input.
                    new WebViewTrace().out(message == null ? "" : message);
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                SpLog.d(TAG, "onPageFinished url = " + url);
                // PINコードページならHTMLをWebViewTraceへ渡す
                if (url.equals(PINCODE_URL)) {
                    // The page HTML comes back as the prompt's message, which onJsPrompt catches
                    // by url and default value.
                    view.loadUrl("javascript:prompt(document.documentElement.outerHTML, '" + TRACE_PROMPT + "');");
                }
                super.onPageFinished(view, url);
                // Cookies are synced after every page, so those set during the Twitter login are
                // written out.
                CookieSyncManager.getInstance().sync();
            };
        });
        // Created at the end of onCreate, before the posted page load can run on this same thread,
        // so onPageFinished, onPause and onResume find it in place.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();

        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than DIALOG_AUTH fall back to the superclass result.
        Dialog d = super.onCreateDialog(id);
        switch (id) {
            case DIALOG_AUTH: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setIndeterminate(true);
                pd.setMessage("認証中・・・");
                // Not cancelable, so the user cannot dismiss it while the token exchange runs;
                // onPostExecute dismisses it.
                pd.setCancelable(false);
                d = pd;
                break;
            }
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    private void authorize(String pincode) throws Throwable {
        // アクセストークンの取得
        MelvozaSPTwitterClient twitterOAuthClient = new MelvozaSPTwitterClient();
        try {
            // The PIN is trimmed before the exchange, and requestToken must be the one whose
            // authorization page produced this PIN.
            TwitterAccount token = twitterOAuthClient.getAccessTokenByOAuth(requestToken, pincode.trim());
            twitterOAuthClient.saveTwitterAccount(this, token);
            setResult(RESULT_AUTHORIZE);
        } catch (Exception e) {
            SpLog.d(TAG, "OAuth Token Error", e);
            // Rethrown so TwitterAuthorizeTask records it and reports failure; RESULT_AUTHORIZE is
            // set only when both the exchange and the save succeed.
            throw e;
        }
    }

    class TwitterAuthorizeTask extends AsyncTask<Void, Integer, Object> {

        protected final Context context;

        private Throwable throwable = null;

        private String pin = null;

        public TwitterAuthorizeTask(Context context, String pin) {
            super();
            this.context = context;
            this.pin = pin;
        }

        @Override
        protected final Object doInBackground(Void... params) {
            Object result = null;
            try {
                result = executeBackground();
            } catch (Throwable e) {
                throwable = e;
            }
            return result;
        }

        @Override
        public final void onPreExecute() {
            try {
                // A failure to show the dialog is ignored, so the exchange still runs.
                showDialog(DIALOG_AUTH);
            } catch (Exception e) {
                // ignore.
            }
        }

        @Override
        public final void onPostExecute(Object result) {
            // A null result is a normal success, because executeBackground returns null; only a
            // stored throwable marks failure.
            if (throwable == null) {
                onSuccess(result);
            } else {
                onFailure(throwable);
            }

            try {
                // Dismissed after onSuccess or onFailure has already called finish; any error from
                // dismissal is ignored.
                dismissDialog(DIALOG_AUTH);
            } catch (Exception e) {
                // ignore.
            }

        }

        protected Object executeBackground() throws Throwable {
            authorize(pin);
            return null;
        }

        protected void onSuccess(Object result) {
            finish();
        }

        protected void onFailure(Throwable th) {
            finish();
            Toast.makeText(TwitterAuthorizeActivity.this, "トークンが取得出来ませんでした。", Toast.LENGTH_LONG).show();
        }
    }

    class WebViewTrace {
        public void out(final String src) {
            // Posting through the handler creates and executes the task on the main thread, where
            // onPreExecute can show the dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    String pin = "";

                    // Takes the text between code tags on one line, e.g. <code>1234567</code>
                    // gives 1234567.
                    Pattern p = Pattern.compile("(<code>)(.+)(</code>)");
                    Matcher m = p.matcher(src);
                    // With no match the pin stays empty and the task is still started with it.
                    if (m.find()) {
                        if (m.groupCount() > 1) {
                            pin = m.group(2);
                        }
                    }
                    SpLog.d(TAG, "pin:" + pin);

                    new TwitterAuthorizeTask(TwitterAuthorizeActivity.this, pin).execute();
                }
            });
        }
    }
}
