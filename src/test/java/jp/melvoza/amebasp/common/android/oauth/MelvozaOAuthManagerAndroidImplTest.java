/*
 * Exercises MelvozaOAuthManagerAndroidImpl against the stub server. It covers login through the
 * login screen, login again with a held token, cancel, logout, platform calls, token refresh,
 * failure reporting, and requests held while the login screen is up. Each test either logs in
 * through AmebaspTestCase or builds the started login or logout activity by hand. It then passes
 * the finished screen's result back to the calling activity with returnResult, which is how the
 * manager hears of it. Outcomes are read from Result objects, whose await gives either a value or
 * a failure.
 */
package jp.melvoza.amebasp.common.android.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jp.melvoza.amebasp.AmebaspTestCase;
import jp.melvoza.amebasp.common.exception.AuthorizedCancelByUserException;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.UnauthorizedException;
import jp.melvoza.amebasp.common.oauth.AbstractMelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfo;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;
import jp.melvoza.amebasp.common.oauth.rpc.RPCInputDto;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;
import jp.melvoza.amebasp.common.platform.user.MelvozaPlatformUserClient;
import jp.melvoza.amebasp.common.platform.user.ProfileDto;
import jp.melvoza.amebasp.core.platform.image.MelvozaPlatformImageClient;
import jp.melvoza.amebasp.core.platform.image.RegistImageResult;
import jp.melvoza.amebasp.core.platform.now.MelvozaPlatformNowClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubserver.PlatformApi;

public class MelvozaOAuthManagerAndroidImplTest extends AmebaspTestCase {

    /** Starts the login and plays the browser on the login screen that it opens. */
    private Activity loginScreen(Result<Void> result, String password) throws Exception {
        manager.login(result);
        return playLoginScreen(activity, "taro", password);
    }

    @Test
    public void loginGetsTokenAndUserIdAndStartsSession() throws Exception {
        assertFalse(manager.isAvailableOAuthToken());
        logIn();

        assertTrue(manager.isAvailableOAuthToken());
        assertEquals("taro", manager.getLoginUserMelvozaId());
        MelvozaOAuthToken token = manager.getOAuthToken();
        // The stub server maps the issued access token to taro, which proves the token was issued
        // for this user.
        assertEquals("taro", server.oauth.accessTokens.get(token.getAccessToken()).userId);
        assertNotNull(token.getRefreshToken());
        // Login also opens a server session for taro.
        assertTrue(server.sessions.containsValue("taro"));

        // a second login with the token at hand succeeds without the login screen
        Result<Void> again = new Result<Void>();
        // With a token at hand, login reports success without starting any activity.
        manager.login(again);
        assertNull(again.await().failure);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void wrongPasswordThenCancelFailsLogin() throws Exception {
        // The count taken beforehand shows that a wrong password issues no token.
        int tokens = server.oauth.accessTokens.size();
        Result<Void> result = new Result<Void>();
        Activity screen = loginScreen(result, "wrong");
        // A wrong password leaves the screen up. A back press cancels it, and returnResult passes
        // that cancel to the calling activity, where it becomes AuthorizedCancelByUserException.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        returnResult(activity, screen);

        assertTrue(result.await().failure instanceof AuthorizedCancelByUserException);
        assertFalse(manager.isAvailableOAuthToken());
        assertNull(manager.getLoginUserMelvozaId());
        assertEquals(tokens, server.oauth.accessTokens.size());
    }

    @Test
    public void linkToAnAppThatIsNotInstalledLeavesTheLoginScreenUp() throws Exception {
        Result<Void> result = new Result<Void>();
        manager.login(result);
        // The screen is built from the very intent the manager started, so it gets the same
        // extras.
        Activity screen = Robolectric.buildActivity(MelvozaOAuthLoginActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // With checkActivities on, Robolectric throws when no activity resolves an intent, as with
        // a store link when no store app is installed.
        shadowOf(app).checkActivities(true);

        // true means the screen handled the link itself instead of loading it. The failed launch
        // must leave the screen open.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=jp.melvoza.nowsoku"));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        returnResult(activity, screen);
        assertTrue(result.await().failure instanceof AuthorizedCancelByUserException);
    }

    @Test
    public void logoutClearsTokenAndEndsSession() throws Exception {
        logIn();
        int sessions = server.sessions.size();
        Result<Void> result = new Result<Void>();
        manager.logout(result);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Logout starts its own screen with LOGOUT_REQUEST_CODE.
        assertEquals(MelvozaOAuthManagerAndroidImpl.LOGOUT_REQUEST_CODE, started.requestCode);
        Activity screen = Robolectric.buildActivity(MelvozaOAuthLogoutActivity.class, started.intent).setup().get();
        // The logout screen finishes by itself with RESULT_OK, and no user input is needed.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        returnResult(activity, screen);

        assertNull(result.await().failure);
        assertFalse(manager.isAvailableOAuthToken());
        assertNull(manager.getLoginUserMelvozaId());
        // Exactly one server session has ended.
        assertEquals(sessions - 1, server.sessions.size());
    }

    @Test
    public void platformCallsReachTheServerAndComeBack() throws Exception {
        logIn();
        Result<ProfileDto> me = new Result<ProfileDto>();
        new MelvozaPlatformUserClient(manager).getLoginUserProfile(me);
        assertEquals("taro", me.await().value.getMelvozaId());

        Result<List<ProfileDto>> profiles = new Result<List<ProfileDto>>();
        new MelvozaPlatformUserClient(manager).getProfiles(Arrays.asList("hanako", "nobody"), profiles);
        assertEquals("hanako", profiles.await().value.get(0).getMelvozaId());
        // An unknown id still yields an entry, at its place in the list, with a null id.
        assertNull(profiles.value.get(1).getMelvozaId());

        File picture = File.createTempFile("picture", ".jpg");
        // The stored content must match these bytes exactly, which shows the upload carries the
        // file unchanged.
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        Result<RegistImageResult> image = new Result<RegistImageResult>();
        new MelvozaPlatformImageClient(manager).registImage("", "picture.jpg", picture.getPath(), image);
        String imageId = image.await().value.getImageId();
        PlatformApi.Image stored = server.platform.images.get(imageId);
        assertEquals("picture.jpg", stored.fileName);
        assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), stored.content));

        Result<Void> now = new Result<Void>();
        int nows = server.platform.nows.size();
        new MelvozaPlatformNowClient(manager).postNow("いまなう", imageId, "1004", now);
        assertNull(now.await().failure);
        Result<Void> reply = new Result<Void>();
        new MelvozaPlatformNowClient(manager).postReply("へんじ", null, "now1", "kiji9", "1004", reply);
        assertNull(reply.await().failure);

        // The stub appends posts in order, so the Now sits at the old size and the reply directly
        // after it.
        PlatformApi.Now posted = server.platform.nows.get(nows);
        assertEquals("taro", posted.userId);
        assertEquals("いまなう", posted.message);
        assertEquals(imageId, posted.imageId);
        PlatformApi.Now replied = server.platform.nows.get(nows + 1);
        assertEquals("へんじ", replied.message);
        assertNull(replied.imageId);
        assertEquals("now1", replied.replyId);
        assertEquals("kiji9", replied.kijiId);
    }

    @Test
    public void failuresReachTheListenerAndExpiredTokenIsRefreshedOnce() throws Exception {
        Result<ProfileDto> noToken = new Result<ProfileDto>();
        new MelvozaPlatformUserClient(manager).getLoginUserProfile(noToken);
        // With no login, a platform call fails with UnauthorizedException.
        assertTrue(noToken.await().failure instanceof UnauthorizedException);

        logIn();
        String oldToken = manager.getOAuthToken().getAccessToken();
        // Removing the access token on the server makes it invalid. The manager then uses the
        // refresh token, retries, and ends up holding a new access token.
        server.oauth.accessTokens.remove(oldToken);
        Result<ProfileDto> refreshed = new Result<ProfileDto>();
        new MelvozaPlatformUserClient(manager).getLoginUserProfile(refreshed);
        assertEquals("taro", refreshed.await().value.getMelvozaId());
        assertFalse(oldToken.equals(manager.getOAuthToken().getAccessToken()));

        // With both tokens gone, the refresh fails as well and the call reports
        // UnauthorizedException instead of retrying again.
        server.oauth.accessTokens.clear();
        server.oauth.refreshTokens.clear();
        Result<ProfileDto> revoked = new Result<ProfileDto>();
        new MelvozaPlatformUserClient(manager).getLoginUserProfile(revoked);
        assertTrue(revoked.await().failure instanceof UnauthorizedException);

        // While the server is down, the failure carries the HTTP status code, here 503.
        server.setDown(true);
        Result<Void> down = new Result<Void>();
        new MelvozaPlatformNowClient(manager).postNow("x", null, "1004", down);
        assertEquals(503, ((BadResponseCodeException) down.await().failure).getResponseCode());
    }

    @Test
    public void heldRequestThatTakesTheTokensFailsWhenTheLoginSavedNone() throws Exception {
        // while the login screen is up, a request that carries the user's tokens is held
        MelvozaOAuthManagerAndroidImpl.setShowLogin(true);
        Result<Object> held = new Result<Object>();
        // An addFriend RPC is sent to the RPC server URL and carries the user's tokens.
        manager.sendRequest(new MelvozaOAuthRequestInfo(manager, MelvozaPlatformConst.RPC_SERVER_URL,
                AbstractMelvozaOAuthManager.HTTP_METHOD_RPC, null, null,
                new RPCInputDto("addFriend", new Object[] {"hanako", null, null}), held, null));
        // The request is held in the static list until the login screen flag is cleared.
        waitFor(() -> !MelvozaOAuthManagerAndroidImpl.showLoginRequestInfoList.isEmpty());

        // the login fails without a token; the held requests are sent
        MelvozaOAuthManagerAndroidImpl.setShowLogin(false);
        manager.runShowLoginRequest();
        // No token was saved, so the released request fails with UnauthorizedException.
        assertTrue(held.await().failure instanceof UnauthorizedException);
    }
}
