/*
 * Drives the login screen against the stub server and checks what each outcome leaves behind.
 * login builds a LoginActivity, plays its OAuth screen as "taro" with the given password, hands
 * that screen's result back and waits for the login screen to finish, so each test reads a settled
 * result code. The first test tries a wrong password, then the right one. The second checks that
 * opening the login screen while logged in starts a logout first, and that the login request
 * follows only once the logout's result is returned.
 */
package jp.melvoza.nowsoku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.logic.TwitterLogic;
import jp.melvoza.nowsoku.logic.UserLogic;

import org.junit.Test;
import org.robolectric.Robolectric;


public class LoginActivityTest extends ServerTestCase {


    private Activity login(String password) throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity oauthScreen = playLoginScreen(screen, "taro", password);
        // An OAuth screen still open is closed with back, so it has a result to hand to the login
        // screen and the wait below can end.
        if (!oauthScreen.isFinishing()) {
            oauthScreen.onBackPressed();
        }
        returnResult(screen, oauthScreen);
        waitFor(screen::isFinishing);
        return screen;
    }

    @Test
    public void loginStoresTheUserAndAWrongPasswordOrCancelFails() throws Exception {
        Activity failed = login("wrong");
        assertEquals(LoginActivity.RESULT_LOGIN_FAILURE, shadowOf(failed).getResultCode());
        assertFalse(UserLogic.getInstance(app).isLogin());

        Activity done = login("taro-pass");
        assertEquals(LoginActivity.RESULT_LOGIN_SUCCESS, shadowOf(done).getResultCode());
        assertEquals("taro", UserLogic.getInstance(app).getLoginUserId());
    }

    @Test
    public void logoutClearsTokenUserAndTwitterAndLoginAgainLogsOutFirst() throws Exception {
        login("taro-pass");
        new TwitterLogic(app).setToken("tw-token", "tw-secret");
        // Taken before the logout: once the logout is played the server should hold exactly one
        // session fewer.
        int sessions = server.sessions.size();

        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("", UserLogic.getInstance(app).getLoginUserId());
        Intent logoutIntent = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(LogoutActivity.class.getName(), logoutIntent.getComponent().getClassName());

        Activity logoutActivity = playLogout(Robolectric.buildActivity(LogoutActivity.class, logoutIntent).setup().get());
        assertEquals(LogoutActivity.RESULT_LOGOUT_SUCCESS, shadowOf(logoutActivity).getResultCode());
        assertFalse(new MelvozaOAuthManagerAndroidImpl(again).isAvailableOAuthToken());
        assertFalse(new TwitterLogic(app).isLogin());
        assertEquals(sessions - 1, server.sessions.size());
        // Nothing else is started while the logout runs; the authorize request comes only after
        // its result is returned below.
        assertNull(shadowOf(again).getNextStartedActivityForResult());

        // Back in LoginActivity the login follows the logout.
        returnResult(again, logoutActivity);
        assertEquals(MelvozaOAuthManagerAndroidImpl.AUTHORIZE_REQUEST_CODE,
                shadowOf(again).getNextStartedActivityForResult().requestCode);
    }
}
