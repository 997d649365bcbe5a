/*
 * Checks the friend-search screen after a real login through the OAuth screen. The screen fills in
 * the logged-in user's id, and Enter on the friend field opens that friend's page. The recommend
 * button opens the recommend list. The tell-a-friend dialog starts a mail whose text ends with the
 * user's profile URL.
 */
package jp.melvoza.nowsoku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.constant.Urls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


public class FriendSearchActivityTest extends ServerTestCase {


    @Test
    public void startedByIntentItShowsTheOwnIdSearchesAndTellsAFriend() throws Exception {
        // Logging in first gives the screen a user whose id it can show.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        returnResult(login, playLoginScreen(login, "taro", "taro-pass"));
        waitFor(login::isFinishing);

        FriendSearchActivity search = Robolectric.buildActivity(FriendSearchActivity.class,
                new Intent(app, FriendSearchActivity.class)).setup().get();
        EditText myId = (EditText) search.findViewById(R.id.activity_friend_search_myid);
        // The id is filled in later, not during setup, so the test waits on the field rather than
        // reading it at once.
        waitFor(() -> "taro".equals(myId.getText().toString()));
        // Drops any starts made while the screen set up, so the next start read is the one the
        // search makes.
        shadowOf(search).clearNextStartedActivities();

        EditText friend = (EditText) search.findViewById(R.id.activity_friend_search_edt_amebaid);
        friend.setText("hanako");
        // Only the key-up of Enter is sent, and that alone starts the search.
        friend.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals(Urls.URL_MY_NOW + "hanako", shadowOf(search).getNextStartedActivity().getStringExtra("extra_url"));

        search.findViewById(R.id.activity_friend_btn_recommend).performClick();
        assertEquals("http://now.melvoza.jp/friendList/recommend",
                shadowOf(search).getNextStartedActivity().getStringExtra("extra_url"));

        search.findViewById(R.id.activity_friend_btn_tell_firiend).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_friend_search_btn_mail).performClick();
        Intent mail = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The profile link is built from the logged-in id taro.
        assertEquals(true, mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://profile.melvoza.jp/taro"));

        // Without a mail app the screen stays.
        shadowOf(app).checkActivities(true);
        // With activity checking on, a start that no installed app resolves throws, so the screen
        // has to catch that to stay open.
        search.findViewById(R.id.activity_friend_btn_tell_firiend).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.dialog_friend_search_btn_mail).performClick();
        assertFalse(search.isFinishing());
    }
}
