/*
 * Tests the settings page reached from home's profile tab, both logged out and logged in, by
 * clicking its entries and reading the activities each click starts. A logged-out session covers
 * the terms, login and contact entries, and the help screen's mail and web links; a second test
 * covers mail with no app to handle it. The logged-in test ties a user to a server session, waits
 * for push registration, then switches push off, links Twitter and logs out, checking the server's
 * push state after each step.
 */
package jp.melvoza.nowsoku.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ToggleButton;

import java.util.Set;

import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.activity.HelpActivity;
import jp.melvoza.nowsoku.activity.HomeActivity;
import jp.melvoza.nowsoku.activity.LoginActivity;
import jp.melvoza.nowsoku.activity.LogoutActivity;
import jp.melvoza.nowsoku.activity.TwitterOauthActivity;
import jp.melvoza.nowsoku.activity.WebActivity;
import jp.melvoza.nowsoku.logic.MelvozaGcmLogic;
import jp.melvoza.nowsoku.logic.UserLogic;

import org.junit.Test;
import org.robolectric.Robolectric;


public class ProfileFragmentTest extends ServerTestCase {


    /** Home's settings: the setting button of the profile tab. */
    private View settings(HomeActivity home) {
        // Tab index 4 is the profile tab.
        clickTab(home, 4);
        shown(home).getView().findViewById(R.id.actionbar_notice).performClick();
        assertTrue(shown(home) instanceof ProfileFragment);
        return shown(home).getView();
    }

    /**
     * Explicit intents give their target class name, and implicit ones give "action data", so both
     * kinds can be compared as one string; each call takes the next queued start.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void loggedOutSettingsAndContact() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View settings = settings(home);
        settings.findViewById(R.id.profile_other_terms).performClick();
        // The terms entry opens a screen whose "extra_url" holds the rules page.
        assertEquals("http://help.example/rules/", shadowOf(home).getNextStartedActivity().getStringExtra("extra_url"));
        settings.findViewById(R.id.profile_other_login).performClick();
        shown(home);
        // The login dialog is found by its fragment tag, and its button starts LoginActivity.
        DialogFragment login = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment");
        login.getDialog().findViewById(R.id.dialog_login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), next(home));

        settings.findViewById(R.id.profile_other_contact).performClick();
        assertEquals(HelpActivity.class.getName(), next(home));
        // Robolectric only records the started intent, so HelpActivity is built directly to test
        // its buttons.
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.activity_help_mail).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@mail.example", mail.getAction() + " " + mail.getData());
        // The mail body must carry the text "1.0".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));
        help.findViewById(R.id.activity_help_guruppo).performClick();
        assertEquals(WebActivity.class.getName(), next(help));
    }

    @Test
    public void contactByMailWithoutAMailAppKeepsTheScreen() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // With activity checking on, startActivity throws ActivityNotFoundException when no app
        // can take the mail intent, so the screen must survive that case without finishing.
        shadowOf(app).checkActivities(true);
        help.findViewById(R.id.activity_help_mail).performClick();
        assertFalse(help.isFinishing());
    }

    @Test
    public void loggedInSettingsLinkTwitterLogOutAndSwitchPush() throws Exception {
        // The login id, the server session and the cookie are all made to name the same user.
        UserLogic.getInstance(app).setLoginUserId("taro");
        server.sessions.put("session-profile", "taro");
        CookieManager.getInstance().setCookie("http://melvoza.jp", "N=session-profile");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Push registration runs in the background, so the test waits first for the user id and
        // then for the server to hold exactly one device for taro; getOrDefault with Set.of()
        // covers the time before any entry exists.
        waitFor(() -> "taro".equals(MelvozaGcmLogic.getInstance(app).getUserId()));
        runStartedServices();
        waitFor(() -> server.push.devices.getOrDefault("taro", Set.of()).size() == 1);
        View settings = settings(home);

        settings.findViewById(R.id.profile_other_twitter).performClick();
        assertEquals(TwitterOauthActivity.class.getName(), next(home));

        ToggleButton push = (ToggleButton) settings.findViewById(R.id.profile_setting_notice_btn);
        // The toggle starts on because the device is registered.
        assertTrue(push.isChecked());
        push.performClick();
        // The local flag is awaited first; the server must by then hold false for taro.
        waitFor(() -> !MelvozaGcmLogic.getInstance(app).isEnable());
        assertEquals(Boolean.FALSE, server.push.settings.get("taro"));

        settings.findViewById(R.id.profile_other_logout).performClick();
        shown(home);
        DialogFragment logout = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_logout");
        ((android.app.AlertDialog) logout.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shown(home);
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(LogoutActivity.class.getName(), started.getComponent().getClassName());

        // After the logout the device no longer takes the user's pushes.
        returnResult(home, playLogout(Robolectric.buildActivity(LogoutActivity.class, started).setup().get()));
        waitFor(() -> server.push.devices.getOrDefault("taro", Set.of()).isEmpty());
    }
}
