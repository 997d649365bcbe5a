/*
 * Drives the posting screen through Robolectric the way a user would: a home, friend-search or
 * bare post screen starts it, text is typed, OK is pressed, and the result is handed back to the
 * opener, after which the test checks what the inherited server received. The helpers share the
 * controllers in home, post and opener, so open must run before send, and a test calls waitForPost
 * after send to run the main looper until PostLogic reports no post in flight. holdingThePost
 * parks the asynchronous post so the status bar can be checked while it is pending. Logins are
 * played through LoginActivity and LogoutActivity with the account the server knows.
 */
package jp.melvoza.nowsoku.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.db.KeyValueDao;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.logic.TwitterLogic;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.util.ContentImageUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformApi;
import stubserver.TwitterApi;

/** The posting screen driven as a user does, from the home screen to the post that the stand-in holds. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostActivityTest extends ServerTestCase {

    /**
     * Set by tests that post from the home screen; answer reads its dialogs from here, so it must
     * be built before answer is called.
     */
    private ActivityController<HomeActivity> home;
    /**
     * Set by open and stopped and destroyed by send, so send always acts on the screen opened
     * last.
     */
    private ActivityController<PostActivity> post;
    /**
     * The activity that started the post screen, kept so send can give it the screen's result and
     * resume it.
     */
    private ActivityController<? extends Activity> opener;

    /**
     * Runs before each test so no test sees nows or tweets left by another, or a server that a
     * failure test took down.
     */
    @Before
    public void clear() {
        server.platform.nows.clear();
        server.twitter.tweets.clear();
        server.setDown(false);
        // The media provider and the storage stats below are in place before any test saves a
        // picture to the gallery through PostLogic.
        Robolectric.setupContentProvider(ImageDrawActivtyTest.Media.class, "media");
        // Registers 100 total, 100 free and 100 available blocks for the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
    }

    private void logIn() throws Exception {
        // setup runs the whole create-to-resume lifecycle; the played login screen's result is
        // then fed back into the same LoginActivity.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        returnResult(login, playLoginScreen(login, "taro", "taro-pass"));
        waitFor(login::isFinishing);
    }

    private static void idle() {
        // Advances the main looper 300 ms of virtual time, running the UI work and delayed posts
        // that clicks and dialogs schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the post screen that the opener started; the opener pauses, as under the system. */
    private PostActivity open(ActivityController<? extends Activity> opener) {
        this.opener = opener;
        // Reading the started intent consumes it, so a second open on the same opener gets the
        // next screen it started.
        Intent intent = shadowOf(opener.get()).getNextStartedActivityForResult().intent;
        // The opener pauses before the post screen is built and resumed, matching the order the
        // system uses when one activity covers another.
        opener.pause();
        post = Robolectric.buildActivity(PostActivity.class, intent).setup();
        return post.get();
    }

    /** Types the text and presses OK: the screen closes and its opener is back with its result. */
    private void send(String text) {
        PostActivity screen = post.get();
        type(screen, text);
        screen.findViewById(R.id.activity_post_btn_ok).performClick();
        // The post screen pauses before the opener receives its result and resumes, then is
        // stopped and destroyed, as when a finished screen closes over its opener.
        post.pause();
        returnResult(opener.get(), screen);
        opener.resume();
        post.stop().destroy();
    }

    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.activity_post_edt_content)).append(text);
    }

    /** Attaches a picture as the drawing screen gives it back: a picture saved to the gallery. */
    private Uri attachPicture(PostActivity screen) {
        screen.findViewById(R.id.activity_post_btn_drawing).performClick();
        Intent drawing = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A 40×30 bitmap saved through PostLogic gives a real gallery Uri, whose file the reply
        // test later compares byte for byte with the uploaded image.
        Uri picture = PostLogic.saveImageAndAddToGalary(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Delivered as the drawing screen's OK result for the intent the drawing button started;
        // the preview frame must then be visible.
        shadowOf(screen).receiveResult(drawing, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_post_frame_preview).getVisibility());
        return picture;
    }

    /** Plays the login that the opener started: LoginActivity logs the lapsed token out first, then in. */
    private static void playLogin(Activity opener) throws Exception {
        // The opener has started LoginActivity; that activity in turn starts LogoutActivity, whose
        // played result is returned to it before the login form is played.
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(opener).getNextStartedActivityForResult().intent).setup().get();
        returnResult(login, playLogout(Robolectric.buildActivity(LogoutActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get()));
        returnResult(login, playLoginScreen(login, "taro", "taro-pass"));
        waitFor(login::isFinishing);
        // Only after the login activity finishes is its result handed to the opener, which then
        // reposts or carries on.
        returnResult(opener, login);
    }

    /**
     * Taps while the post that the tap starts is held back, runs the clock 3 s on (past the last
     * result's message), checks, then lets the post go.
     */
    private static void holdingThePost(Runnable tap, Runnable check) {
        List<Runnable> held = new ArrayList<>();
        // Paused AsyncTasks now only add their runnable to held, so the post the tap starts does
        // not run yet.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap.run();
        // Three seconds of virtual time let any timed status message, such as the last failure's
        // slide-out, come due while the new post is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        check.run();
        // The executor is restored before the held work is replayed, so tasks started from it run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    }

    /** Presses the positive button of the home screen's dialog with the tag. */
    private void answer(String tag) {
        // Idling first lets the posted fragment transaction add the dialog; without it
        // findFragmentByTag finds nothing.
        idle();
        DialogFragment dialog = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the clock past PostLogic's delays until the post has ended and the screen in front knows. */
    private void waitForPost() {
        // Each check idles 300 ms and then asks PostLogic whether it is still posting; the idle
        // afterwards lets the screen in front show the outcome.
        waitFor(() -> {
            idle();
            return !PostLogic.getInstance(app).isPosting();
        });
        idle();
    }

    @Test
    public void composeCountsTo140WithEmojiAndKaomoji() {
        PostActivity screen = Robolectric.buildActivity(PostActivity.class).setup().get();
        EditText edit = (EditText) screen.findViewById(R.id.activity_post_edt_content);
        edit.append("雪");
        // The count is 140 minus the typed length: one character gives 139.
        assertEquals("139/140", text(screen, R.id.activity_post_txt_character_count));

        screen.findViewById(R.id.activity_post_btn_emoji).performClick();
        idle();
        // The view with id 1 in the emoji popup inserts the smile emoji as an img tag.
        screen.mEmojiPopupWindow.getContentView().findViewById(1).performClick();
        assertEquals("雪<img src=\"http://stat.ameba.jp/blog/ucs/img/char/char2/001.gif\" alt=\"笑顔\" />", edit.getText().toString());
        // The emoji counts as its text form, [絵文字001:笑顔].
        assertEquals("128/140", text(screen, R.id.activity_post_txt_character_count));

        screen.findViewById(R.id.activity_post_btn_kaomoji).performClick();
        idle();
        // Opening the kaomoji keyboard closes the emoji popup.
        assertFalse(screen.mEmojiPopupWindow.isShowing());
        ViewGroup keyboard = (ViewGroup) screen.mKaomojiPopupWindow.getContentView();
        ViewGroup faces = (ViewGroup) keyboard.findViewById(R.id.kaomoji_layout);
        ((ViewGroup) faces.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(edit.getText().toString().endsWith("/>(*^▽^*)"));
        keyboard.findViewById(R.id.btn_kaomoji_history).performClick();
        // After use the face is the first entry of the history row.
        assertEquals("(*^▽^*)", ((TextView) ((ViewGroup) faces.getChildAt(0)).getChildAt(0)).getText());
        keyboard.findViewById(R.id.btn_keyboard).performClick();
        // Tapping the keyboard button is logged to the tracking server with this action; the test
        // waits because the log is sent asynchronously.
        waitFor(() -> server.app.trackingLog.stream().anyMatch(log -> "tap_keyboard".equals(log.get("subAction"))
                && "nowsoku://post/picture_draw/kaomoji".equals(log.get("actionParam"))));

        // Over 140 the count goes below zero and OK refuses.
        edit.append("あ".repeat(122));
        // Length was 1 + 11 for the emoji's text form + 7 for the face = 19; adding 122 gives 141,
        // so 140 − 141 = −1.
        assertEquals("-1/140", text(screen, R.id.activity_post_txt_character_count));
        screen.findViewById(R.id.activity_post_btn_ok).performClick();
        assertEquals(screen.getString(R.string.activity_post_message_length_over), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aNowIsPostedFromHomeWhichShowsItsProgress() throws Exception {
        logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().post();
        open(home);
        send("初雪だ");
        // Right after the screen closes, home's status bar reports that posting has begun.
        assertEquals(home.get().getString(R.string.activity_home_message_posting), text(home.get(), R.id.view_statusbar_txt_message));
        waitForPost();
        assertEquals(home.get().getString(R.string.activity_home_message_post_success), text(home.get(), R.id.view_statusbar_txt_message));
        PlatformApi.Now now = server.platform.nows.get(0);
        assertEquals("taro", now.userId);
        assertEquals("初雪だ", now.message);
        // No picture was attached, so the now carries no image id.
        assertNull(now.imageId);
    }

    @Test
    public void aReplyShowsItsQuotedMessageAndGoesWithAPicture() throws Exception {
        logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        String original = "きのうの夕方から降りはじめた雪が、朝にはすっかり積もって、道も屋根も真っ白になっていました。";
        home.get().postReply("hanako", "9", original, "Hanako");
        PostActivity screen = open(home);
        idle();
        // The reply's display name is shown with a leading >> mark.
        assertEquals(">>Hanako", text(screen, R.id.activity_post_txt_replyname));
        String shown = text(screen, R.id.activity_post_txt_original);
        // Folded, the quoted message takes two lines and ends in an ellipsis.
        assertEquals(2, shown.split("\n").length);
        assertTrue(shown, shown.endsWith("…"));
        // Dragging the bar under it shows the whole message.
        View resizer = screen.findViewById(R.id.activity_post_frame_resizer);
        // Drag from y 10 to 500 with down, move and up, idling so the resize can run between
        // events.
        resizer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        resizer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 500, 0));
        idle();
        resizer.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 500, 0));
        idle();
        // Line breaks added by the shown text are removed before comparing with the message passed
        // in.
        assertEquals(original, text(screen, R.id.activity_post_txt_original).replace("\n", ""));

        Uri picture = attachPicture(screen);
        send("積もったね");
        waitForPost();
        PlatformApi.Now reply = server.platform.nows.get(0);
        assertEquals("積もったね", reply.message);
        assertEquals("hanako", reply.replyId);
        assertEquals("9", reply.kijiId);
        // The uploaded image's bytes equal the file behind the attached picture's Uri.
        assertArrayEquals(Files.readAllBytes(Paths.get(ContentImageUtility.getFilePath(app, picture))),
                server.platform.images.get(reply.imageId).content);
    }

    @Test
    public void aPictureRegisteredWithoutAnImageIdFailsThePost() throws Exception {
        logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The image registration answers an empty JSON object, so no image id comes back.
        answerWith(PlatformApi.HOST, "/api/image/registImage/json", call -> call.json(Map.of()));
        home.get().post();
        attachPicture(open(home));
        send("写真つき");
        waitForPost();
        assertEquals(home.get().getString(R.string.activity_home_message_post_fail), text(home.get(), R.id.view_statusbar_txt_message));
        // With no image id the now is never sent.
        assertTrue(server.platform.nows.isEmpty());
    }

    @Test
    public void aFailedPostIsRepostedFromItsDialogAndTheFifthPostAsksForAReview() throws Exception {
        logIn();
        // Post count starts at 3: the failed send makes it 4 and the later send makes it 5, which
        // asks for a review.
        new KeyValueDao(app).setPostCount(3);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // A down server makes the first post fail.
        server.setDown(true);
        home.get().post();
        open(home);
        send("届くかな");
        waitForPost();
        assertEquals(home.get().getString(R.string.activity_home_message_post_fail), text(home.get(), R.id.view_statusbar_txt_message));
        // The server comes back before the repost is confirmed, so the repost succeeds.
        server.setDown(false);
        // The repost is held back while the failure's slide-out comes due: the bar stays, showing it.
        holdingThePost(() -> answer("repost_confirm"), () -> {
            assertEquals(View.VISIBLE, home.get().findViewById(R.id.statusbar).getVisibility());
            assertEquals(home.get().getString(R.string.activity_home_message_posting), text(home.get(), R.id.view_statusbar_txt_message));
        });
        waitForPost();
        assertEquals("届くかな", server.platform.nows.get(0).message);

        // The post screen tells home of each sent post; the fifth asks for a review in the store.
        home.get().post();
        open(home);
        send("5回目");
        answer("dialog_review");
        // The review dialog's positive button opens the store page for the app's id.
        assertEquals("market://details?id=jp.melvoza.nowsoku", shadowOf(app).getNextStartedActivity().getDataString());
        waitForPost();
        // The repost and the fifth post both reached the server.
        assertEquals(2, server.platform.nows.size());
    }

    @Test
    public void aRepostFromThePostScreenKeepsItsBarShownPastTheFailuresDelay() throws Exception {
        logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        server.setDown(true);
        home.get().post();
        open(home);
        send("落ちてる");
        // A second post screen opened while the failing post is still in flight shows that post's
        // state in its system message.
        home.get().post();
        PostActivity waiting = open(home);
        waitForPost();
        assertEquals(waiting.getString(R.string.activity_home_message_post_fail), text(waiting, R.id.activity_post_txt_system_message));
        server.setDown(false);
        // The positive button of the latest alert dialog, the repost prompt, starts the repost
        // while it is held.
        holdingThePost(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(),
                () -> assertEquals(View.VISIBLE, waiting.findViewById(R.id.activity_post_frame_system_message).getVisibility()));
        waitForPost();
        assertEquals("落ちてる", server.platform.nows.get(0).message);
    }

    @Test
    public void loggingInFromTheNowButtonSignsTheAppIn() throws Exception {
        PostActivity screen = Robolectric.buildActivity(PostActivity.class).setup().get();
        screen.findViewById(R.id.activity_post_btn_now).performClick();
        returnResult(screen, playLoginScreen(screen, "taro", "taro-pass"));
        waitFor(() -> screen.getString(R.string.activity_post_login).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("taro", UserLogic.getInstance(app).getLoginUserId());
    }

    @Test
    public void aPostThatNeedsALoginIsRepostedAfterIt() throws Exception {
        logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Clearing the server's access and refresh tokens makes the app's stored token lapse, so
        // the post asks for a login.
        server.oauth.accessTokens.clear();
        server.oauth.refreshTokens.clear();
        home.get().post();
        open(home);
        send("ログインしてから");
        waitForPost();
        // Home started the login; after it, the post is sent again.
        playLogin(home.get());
        waitForPost();
        assertEquals("ログインしてから", server.platform.nows.get(0).message);

        // A post screen opened while posting waits for it, and logs in for it too.
        server.oauth.accessTokens.clear();
        server.oauth.refreshTokens.clear();
        home.get().post();
        open(home);
        send("もう一度");
        home.get().post();
        PostActivity waiting = open(home);
        // While another post is in flight the new screen's OK button is disabled and it shows the
        // posting message.
        assertFalse(waiting.findViewById(R.id.activity_post_btn_ok).isEnabled());
        assertEquals(waiting.getString(R.string.activity_home_message_posting), text(waiting, R.id.activity_post_txt_system_message));
        waitForPost();
        playLogin(waiting);
        waitForPost();
        assertEquals(waiting.getString(R.string.activity_home_message_post_success), text(waiting, R.id.activity_post_txt_system_message));
        // The second now is at index 1, after the first test round's.
        assertEquals("もう一度", server.platform.nows.get(1).message);
    }

    @Test
    public void theBattleWordPickedInItsDialogGoesIntoThePost() throws Exception {
        logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Tab index 2 lists four battle topics once loaded; the third row is picked.
        HomeActivityTest.clickTab(home.get(), 2);
        ListView list = (ListView) HomeActivityTest.shown(home.get()).getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        list.performItemClick(list.getChildAt(2), 2, 2);
        View postbar = HomeActivityTest.shown(home.get()).getView().findViewById(R.id.postbar);
        TextView button = (TextView) postbar.findViewById(R.id.view_postbar_btn);
        // After choosing a topic, the post bar's button reads as the battle button.
        assertEquals(home.get().getString(R.string.post_btn_neta_battle), button.getText().toString());
        button.performClick();
        idle();
        DialogFragment battle = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("battleDialog");
        // Choosing the first side fills the post with its word and a search link, so the empty
        // text sent below still yields a message.
        battle.getDialog().findViewById(R.id.dialog_battle_one_text).performClick();
        open(home);
        send("");
        waitForPost();
        assertEquals("犬派！ http://now.melvoza.jp/now/searches?query=%E7%8A%AC%E7%8C%AB", server.platform.nows.get(0).message);
    }

    @Test
    public void twitterIsLinkedAndGetsTheTweetWithTheShortLinkButNoPicture() throws Exception {
        logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        String page = "http://now.melvoza.jp/now/search?query=%E5%88%9D%E9%9B%AA";
        // The tag and page go in; the tag prefixes the message and the page is shortened for the
        // tweet.
        home.get().postWithTag("初雪", page);
        PostActivity screen = open(home);
        type(screen, "積もった");
        screen.findViewById(R.id.activity_post_btn_twitter).performClick();
        Activity twitter = Robolectric.buildActivity(TwitterOauthActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        WebView webView = (WebView) twitter.findViewById(R.id.webview);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The user signs in on the authorize page; Twitter sends the browser to the callback.
        Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]+)\"")
                .matcher(new String(new URL(shadowOf(webView).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(token.find());
        // Redirects are not followed so the Location header, the callback URL, can be handed to
        // the WebView client.
        HttpURLConnection authorize = (HttpURLConnection) new URL("http://api.twitter.com/oauth/authorize").openConnection();
        authorize.setInstanceFollowRedirects(false);
        authorize.setDoOutput(true);
        authorize.getOutputStream().write(("oauth_token=" + token.group(1) + "&id=taro&password=taro-pass").getBytes(StandardCharsets.UTF_8));
        // Calling onPageFinished with the callback URL acts as the WebView arriving there, which
        // finishes the linking screen.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, authorize.getHeaderField("Location"));
        waitFor(twitter::isFinishing);
        returnResult(screen, twitter);
        assertTrue(new TwitterLogic(app).isLogin());

        attachPicture(screen);
        send("");
        waitForPost();
        // The now keeps the tagged text with trailing spaces, while the tweet carries the
        // shortened link in their place.
        assertEquals("[初雪]積もった  ", server.platform.nows.get(0).message);
        assertEquals("[初雪]積もった http://bit.ly/1 ", server.twitter.tweets.get(0).text);
        assertEquals("taro", server.twitter.tweets.get(0).userId);
        // Short link 1 resolves to the page passed to postWithTag.
        assertEquals(page, server.bitly.links.get("1"));
    }

    @Test
    public void friendSearchGetsItsIdAfterALoginAndTellsAFriendOnTwitterOnce() throws Exception {
        logIn();
        server.oauth.accessTokens.clear();
        server.oauth.refreshTokens.clear();
        ActivityController<FriendSearchActivity> search = Robolectric.buildActivity(FriendSearchActivity.class).setup();
        // With lapsed tokens the friend search starts a login as soon as it opens; the test waits
        // for that start.
        waitFor(() -> shadowOf(search.get()).peekNextStartedActivityForResult() != null);
        playLogin(search.get());
        waitFor(() -> "taro".equals(text(search.get(), R.id.activity_friend_search_myid)));
        // The app holds a Twitter token and the server maps it to the user, so telling a friend
        // needs no linking screen.
        new TwitterLogic(app).setToken("tw-token", "tw-secret");
        server.twitter.accessTokens.put("tw-token", new TwitterApi.Token(null, "taro"));

        search.get().findViewById(R.id.activity_friend_btn_tell_firiend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_friend_search_btn_twitter).performClick();
        open(search);
        send("");
        waitForPost();
        assertEquals(search.get().getString(R.string.post_friend_search_tell_friend), server.twitter.tweets.get(0).text);
        // No further screen was started after the tweet, so the friend is told only once.
        assertNull(shadowOf(search.get()).getNextStartedActivityForResult());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aQuotedPicturesLabelHasTheEditorsTextSize() {
        PostActivity screen = Robolectric.buildActivity(PostActivity.class, new Intent()
                .putExtra("keyword", "<img src=\"http://stat.ameba.jp/user_images/a.jpg\" />")).setup().get();
        EditText edit = (EditText) screen.findViewById(R.id.activity_post_edt_content);
        ImageSpan[] label = edit.getText().getSpans(0, edit.length(), ImageSpan.class);
        assertEquals(1, label.length);
        // At xhdpi the label's bitmap stays under 1.5 times the editor's text size.
        assertTrue(((BitmapDrawable) label[0].getDrawable()).getBitmap().getHeight() < edit.getTextSize() * 1.5);
    }

    @Test
    public void turningTwitterOnWithAnArticleKeepsTheAttachedPicture() throws Exception {
        logIn();
        // An article link with a stored Twitter token; the picture is attached before Twitter is
        // toggled twice.
        Intent article = new Intent(app, PostActivity.class).putExtra("kijiurl", "http://now.melvoza.jp/now/search?query=a");
        new TwitterLogic(app).setToken("tw-token", "tw-secret");
        PostActivity screen = Robolectric.buildActivity(PostActivity.class, article).setup().get();
        attachPicture(screen);
        View twitter = screen.findViewById(R.id.activity_post_btn_twitter);
        twitter.performClick();
        twitter.performClick();
        // Toggling Twitter leaves the attached picture's preview shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_post_frame_preview).getVisibility());
        assertTrue(text(screen, R.id.activity_post_edt_content).endsWith("<kij src=\"http://stadf<oek src=\"http://stadt"));

        // Turned on by linking the account, as the link screen gives back.
        new TwitterLogic(app).logout();
        PostActivity linking = Robolectric.buildActivity(PostActivity.class, article).setup().get();
        attachPicture(linking);
        linking.findViewById(R.id.activity_post_btn_twitter).performClick();
        Intent link = shadowOf(linking).getNextStartedActivityForResult().intent;
        // The token is stored before the linking result arrives, as the link screen leaves it.
        new TwitterLogic(app).setToken("tw-token", "tw-secret");
        shadowOf(linking).receiveResult(link, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, linking.findViewById(R.id.activity_post_frame_preview).getVisibility());
        assertTrue(text(linking, R.id.activity_post_edt_content).endsWith("<kij src=\"http://stadf<oek src=\"http://stadt"));
    }

    @Test
    public void aSecondTapOnTheQuotedMessageBarFoldsItBackWhileItOpens() {
        String original = "きのうの夕方から降りはじめた雪が、朝にはすっかり積もって、道も屋根も真っ白になっていました。";
        PostActivity screen = Robolectric.buildActivity(PostActivity.class,
                new Intent(app, PostActivity.class).putExtra("original", original)).setup().get();
        idle();
        View resizer = screen.findViewById(R.id.activity_post_frame_resizer);
        // Two taps with no movement: the second comes while the first opening animation runs.
        for (int tap = 0; tap < 2; tap++) {
            resizer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            resizer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // The animation steps by the time that passes: a second of it.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // The second tap folds the message back to two lines.
        assertEquals(2, text(screen, R.id.activity_post_txt_original).split("\n").length);
    }
}
