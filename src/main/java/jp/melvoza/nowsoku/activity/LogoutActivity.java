/*
 * Logs the user out of Melvoza OAuth and Twitter and reports RESULT_LOGOUT_SUCCESS or
 * RESULT_LOGOUT_FAILURE. Only a successful Melvoza logout clears the stored user id. Either
 * callback sets the result and finishes the activity.
 */
package jp.melvoza.nowsoku.activity;

import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.nowsoku.logic.TwitterLogic;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.utils.DLog;

public class LogoutActivity extends MelvozaOAuthClientActivity {

    public static final boolean DEBUG = false;
    public static final String TAG = LogoutActivity.class.getSimpleName();

    /**
     * Same values as LoginActivity's result codes; the REQUEST_LOGOUT branch there does not look
     * at them.
     */
    public static final int RESULT_LOGOUT_SUCCESS = 10;
    public static final int RESULT_LOGOUT_FAILURE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Please change to registration code you have received.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        MelvozaOAuthManager oauthManager = new MelvozaOAuthManagerAndroidImpl(this);
        // The Melvoza logout finishes asynchronously. The Twitter logout and the tracking below run
        // at once, before either callback.
        oauthManager.logout(new MelvozaOAuthRequestListener<Void>() {
            @Override
            public void onFailure(Throwable tr) {
                DLog.d(TAG, "login failure");
                // A failed logout leaves the stored user id as it was.
                setResult(RESULT_LOGOUT_FAILURE);
                finish();
            }

            @Override
            public void onSuccess(Void result) {
                DLog.d(TAG, "login success");
                // ログアウト後はnullを設定
                UserLogic.getInstance(LogoutActivity.this).setLoginUserId(null);

                setResult(RESULT_LOGOUT_SUCCESS);
                finish();
            }
        });

        /* Twitterのログアウト処理 */
        TwitterLogic twLogic = new TwitterLogic(this);
        // Twitter logout runs whatever the outcome of the Melvoza logout.
        twLogic.logout();

        MelvozaPatriotTracker.trackLogout();
    }
}
