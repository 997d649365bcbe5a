/*
 * Signs the user in through the Melvoza OAuth manager and reports RESULT_LOGIN_SUCCESS or
 * RESULT_LOGIN_FAILURE to the caller. On a fresh start with a usable token, it first runs
 * LogoutActivity and clears the stored user id, and the logout result, whatever it is, then
 * triggers login. In every other case login runs directly from onCreate. login() stores the user
 * id in UserLogic on success and clears it on failure.
 */
package jp.melvoza.nowsoku.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import com.bugsense.trace.BugSenseHandler;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.utils.CookieUtil;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * ログイン処理を行うActivity。
 * 有効なトークンがあれば一度ログアウトしてからログインし、なければそのままログインする。
 */
public class LoginActivity extends MelvozaOAuthClientActivity {

    public static final boolean DEBUG = false;
    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Request code for LogoutActivity; the result code that comes back is never checked.
     */
    private static final int REQUEST_LOGOUT = 20;

    /**
     * Result codes set when this activity finishes, for the caller of start().
     */
    public static final int RESULT_LOGIN_SUCCESS = 10;
    public static final int RESULT_LOGIN_FAILURE = 11;

    /** Set once login() has run. */
    private boolean mLoginStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Please change to registration code you have received.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        MelvozaOAuthManager oauthManager = new MelvozaOAuthManagerAndroidImpl(this);
        // A recreated instance, with savedInstanceState non-null, skips logout and logs in
        // directly even when a token is available.
        if (oauthManager.isAvailableOAuthToken() && savedInstanceState == null) {
            /* Logout when any account has logged in */
            /* ログアウト処理 */
            logout();

            // The user id is cleared right away, before LogoutActivity reports back.
            UserLogic.getInstance(this).setLoginUserId(null);

            GATrackerV2.trackEventLogin("login", "hasAvailableToken");
        } else {
            /* Login when not account was logged in */
            /* ログイン処理 */
            login();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(TAG, "onActivityResult(req = %d, res = %d, data = %s",
                requestCode, resultCode, data);
        switch (requestCode) {
        // Login follows logout whatever the logout result was, unless a recreated instance has
        // already started it in onCreate.
        case REQUEST_LOGOUT:
            if (!mLoginStarted) {
                login();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void login() {
        // Set before the request goes out, so the REQUEST_LOGOUT branch does not start a second
        // login.
        mLoginStarted = true;
        final MelvozaOAuthManager oauthManager = new MelvozaOAuthManagerAndroidImpl(
                this);
        oauthManager.login(new MelvozaOAuthRequestListener<Void>() {
            @Override
            public void onFailure(Throwable tr) {
                DLog.d(TAG, "login failure");
                // A null Throwable is tracked with a null label.
                GATrackerV2.trackEventLogin("failure", tr != null ? tr.getMessage()
                            : null);

                // ログイン失敗の場合nullを設定
                UserLogic.getInstance(LoginActivity.this).setLoginUserId(null);

                setResult(RESULT_LOGIN_FAILURE);
                finish();
            }

            @Override
            public void onSuccess(Void result) {
                DLog.d(TAG, "login success");
                GATrackerV2.trackEventLogin("success", null);
                // The user id is read from the manager only once the login callback reports
                // success.
                UserLogic.getInstance(LoginActivity.this).setLoginUserId(
                        oauthManager.getLoginUserMelvozaId());

                // クッキーNが生成されたかどうかをチェックする
                checkNCookie();

                // The N cookie check only logs and tracks, so the result is success whether or not
                // the cookie exists.
                setResult(RESULT_LOGIN_SUCCESS);
                finish();
            }
        });
    }

    private void logout() {
        Intent intent = new Intent(this, LogoutActivity.class);
        startActivityForResult(intent, REQUEST_LOGOUT);
    }

    private void checkNCookie () {
    	String n = CookieUtil.getN(this);
    	if (n == null) {
    		// The missing-cookie event is labelled with the current time as text.
    		Time now = new Time();
    		now.setToNow();
    		GATrackerV2.trackEventEtc( "no N Cookie", now.toString() );
    		DLog.critical(TAG, "no N Cookie");
    	}
    	else
    	{
    		DLog.d(TAG, "Cookie N is generated");
    	}
    }

    /**
     * The caller chooses the request code and later receives one of the two result codes above
     * with it.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

}
