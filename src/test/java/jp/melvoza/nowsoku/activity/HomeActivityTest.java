/*
 * Exercises the home screen against the local server: splash to home after a login, the neta list
 * tab, link routing inside tab pages, tab stacks across a recreate, the page script that leads to
 * a logout, the notice button after a login, and a forced update. Tests read results through
 * shown, which idles the main looper before picking the visible fragment. Refreshes are seen by
 * counting the server's requests by path suffix. signIn gives a user without the login screen by
 * putting a session on the server and its cookie in the cookie store.
 */
package jp.melvoza.nowsoku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.constant.Urls;
import jp.melvoza.nowsoku.fragment.NetaListFragment;
import jp.melvoza.nowsoku.fragment.web.TabWebFragment;
import jp.melvoza.nowsoku.logic.UserLogic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


public class HomeActivityTest extends ServerTestCase {


    /**
     * Counts the server's recorded requests ending in path; tests compare counts before and after
     * an action, so requests from earlier tests in the class do no harm.
     */
    private int requests(String path) {
        return (int) server.requests.stream().filter(r -> r.endsWith(path)).count();
    }

    /** Signs the seed's user taro in: the stored user and a session cookie of the stand-in. */
    private void signIn() {
        // All three are needed together: the stored user id, the server's session entry and the
        // cookie whose value names that session.
        UserLogic.getInstance(app).setLoginUserId("taro");
        server.sessions.put("session-home", "taro");
        CookieManager.getInstance().setCookie("http://melvoza.jp", "N=session-home");
    }

    @Test
    public void splashFillsTheUserFromTheTokenAndOpensHomeWithItsTabs() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        returnResult(login, playLoginScreen(login, "taro", "taro-pass"));
        waitFor(login::isFinishing);
        // Clears the stored id so the splash has to fill it back from the token the login left.
        UserLogic.getInstance(app).setLoginUserId(null);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("taro", UserLogic.getInstance(app).getLoginUserId());
        // Lets a second of looper time pass so the splash's posted work runs before its next start
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals(5, ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildCount());
        assertEquals(Urls.URL_MY_NOW, shadowOf(webView(shown(home))).getLastLoadedUrl());
        // Index 2 is the neta list tab, whose list loads in the background.
        clickTab(home, 2);
        ListView list = (ListView) shown(home).getView().findViewById(android.R.id.list);
        // The adapter holds 4 items once loaded; item 1 carries the title checked below.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("今日のお知らせ",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.listitem_neta_title)).getText());

        // Back on a tab's root leaves.
        pressBack(home);
        assertTrue(home.isFinishing());
    }

    @Test
    public void netaListSegmentsRefreshTapAndSearch() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickTab(home, 2);
        NetaListFragment netaList = (NetaListFragment) shown(home);
        ListView list = (ListView) netaList.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 4);

        ViewGroup segments = (ViewGroup) netaList.getView().findViewById(R.id.listheader_neta_segment);
        // The second segment narrows the list from 4 items to 2 and the first gives all 4 back,
        // read at once with no wait, so no reload is involved.
        segments.getChildAt(1).performClick();
        assertEquals(2, list.getAdapter().getCount());
        segments.getChildAt(0).performClick();
        assertEquals(4, list.getAdapter().getCount());

        // Taken as a base so each refresh shows up as exactly one more request.
        int refreshes = requests("/api/netaList");
        netaList.getView().findViewById(R.id.netalist_refresh).performClick();
        waitFor(() -> requests("/api/netaList") == refreshes + 1);
        PullToRefreshListView pull = (PullToRefreshListView) netaList.getView().findViewById(R.id.netalist_pulltorefresh);
        long t = SystemClock.uptimeMillis();
        // A pull: down at y=10, moves to 60 and then 400, and release at 400, 390 pixels in all,
        // with event times 10 ms apart.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
        waitFor(() -> requests("/api/netaList") == refreshes + 2);

        // A tap opens the neta's page in a new tab page; back comes back to the list.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Fragment page = shown(home);
        assertEquals("http://now.melvoza.jp/now/searches?query=%E7%8A%AC%E7%8C%AB", shadowOf(webView(page)).getLastLoadedUrl());
        pressBack(home);
        // Back pops the page and shows the very same list fragment again, not a new one.
        assertEquals(netaList, shown(home));

        EditText search = (EditText) netaList.getView().findViewById(R.id.listheader_neta_edit);
        search.setText("冬");
        // The search key sends the text, percent-encoded, to the search URL.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Urls.URL_SEARCH + "%E5%86%AC", shadowOf(webView(shown(home))).getLastLoadedUrl());
    }

    /**
     * Names what the activity started, the class for an explicit intent or else its data URI as
     * text; reading it consumes the start.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next.getData());
    }

    @Test
    public void tabPageLinksGoWhereTheirCodeSays() {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment root = shown(home);

        // A link off the site opens WebActivity instead of loading in the tab.
        follow(root, "http://other.example/page");
        assertEquals(WebActivity.class.getName(), nextStarted(home));
        // A /now/search link pushes a new page onto the tab, which is shown at once.
        follow(root, Urls.URL_BASE + "/now/search?query=x");
        Fragment pushed = shown(home);
        assertEquals(Urls.URL_BASE + "/now/search?query=x", shadowOf(webView(pushed)).getLastLoadedUrl());
        // A /now/searches link loads in the same page instead of pushing another.
        follow(pushed, Urls.URL_BASE + "/now/searches?query=y");
        assertEquals(pushed, shown(home));
        assertEquals(Urls.URL_BASE + "/now/searches?query=y", shadowOf(webView(pushed)).getLastLoadedUrl());
        follow(pushed, Urls.URL_BASE + "/now/app/login");
        assertEquals(LoginActivity.class.getName(), nextStarted(home));
        // The dialog login path adds a fragment tagged LoginDialogFragment instead of starting an
        // activity; shown idles the looper so the fragment is in place.
        follow(pushed, Urls.URL_BASE + "/now/app/dialog_login");
        shown(home);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));
        // A comment_to link starts PostActivity with melvozaId as reply, entryId as kijiid and
        // original kept.
        follow(pushed, Urls.URL_BASE + "/comment_to?melvozaId=hanako&entryId=9&original=hi&replyName=H");
        Intent reply = shadowOf(home).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("hanako", reply.getStringExtra("reply"));
        assertEquals("9", reply.getStringExtra("kijiid"));
        assertEquals("hi", reply.getStringExtra("original"));
        // The nowsokuApi scheme decodes its url parameter: openModal opens it in WebActivity and
        // openBrowser hands it to ACTION_VIEW.
        follow(pushed, "nowsokuApi://openModal?url=http%3A%2F%2Fnow.melvoza.jp%2Fmodal");
        assertEquals(WebActivity.class.getName(), nextStarted(home));
        follow(pushed, "nowsokuApi://openBrowser?url=http%3A%2F%2Fother.example%2F");
        // peek leaves the start in place, so nextStarted reads the same one and gives its data.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).peekNextStartedActivity().getAction());
        assertEquals("http://other.example/", nextStarted(home));

        // Back pops the pushed page, a second tap on the current tab resets it to its root.
        follow(root, Urls.URL_BASE + "/now/search?query=z");
        shown(home);
        pressBack(home);
        assertEquals(pushed, shown(home));
        // Tab 0 is already the current tab, so the tap resets it to the root page with URL_MY_NOW.
        clickTab(home, 0);
        Fragment reset = shown(home);
        assertEquals(Urls.URL_MY_NOW, shadowOf(webView(reset)).getLastLoadedUrl());

        // nowsokuApi://changeTab moves to the tab of the page id.
        follow(reset, "nowsokuApi://changeTab?id=netalist");
        assertTrue(shown(home) instanceof NetaListFragment);
    }

    @Test
    public void tabStacksAreSavedAndRestored() {
        // The controller is kept so recreate can destroy the activity and rebuild it from its
        // saved state.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        clickTab(home, 3);
        follow(shown(home), Urls.URL_BASE + "/now/search?query=kept");
        // Page fragments are told apart by tag, which the restore has to keep.
        String kept = shown(home).getTag();

        home = controller.recreate().get();
        Fragment restored = shown(home);
        assertEquals(kept, restored.getTag());
        pressBack(home);
        // Tab 3's root loads URL_FAVORITE, so back after the restore lands on that root.
        assertEquals(Urls.URL_FAVORITE, shadowOf(webView(shown(home))).getLastLoadedUrl());

        // The first tab keeps its stack too.
        clickTab(home, 0);
        follow(shown(home), Urls.URL_BASE + "/now/search?query=first");
        kept = shown(home).getTag();
        home = controller.recreate().get();
        assertEquals(kept, shown(home).getTag());
        pressBack(home);
        assertEquals(Urls.URL_MY_NOW, shadowOf(webView(shown(home))).getLastLoadedUrl());
        // Back from a pushed page stays in the app; only back on a root finishes home.
        assertFalse(home.isFinishing());
    }

    @Test
    public void pageFindScriptLogsOutWhenThePageAsksForTheAppLogin() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView webView = webView(shown(home));
        // Finishing the page makes the fragment load a javascript: URL into the same web view.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Urls.URL_MY_NOW);
        shown(home);
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:function className(") && script.endsWith("className(\"btnApplogin\");"));

        // The script runs on a page with the labelled app-login button; what it hands the bridge
        // reaches the app's JavaScript interface, as the web view's bridge does.
        java.util.List<Object> found = new java.util.ArrayList<>();
        // Rhino runs the script with a fake document whose one element has the searched class and
        // the app-login label, and a jsCallback that adds each onFound message to found.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            org.mozilla.javascript.Scriptable scope = js.initStandardObjects();
            org.mozilla.javascript.ScriptableObject.putProperty(scope, "found",
                    org.mozilla.javascript.Context.javaToJS(found, scope));
            js.evaluateString(scope, "var document = { getElementsByClassName: function(name) {"
                    + " return [{ className: 'btn ' + name, textContent: 'アプリでログイン' }]; } };"
                    + "var jsCallback = { onFound: function(m) { found.add(m); }, onFinish: function() {} };"
                    + script.substring("javascript:".length()), "page", 1, null);
        } finally {
            // Context.exit has to pair with enter on this thread, hence the finally.
            org.mozilla.javascript.Context.exit();
        }
        Object jsCallback = shadowOf(webView).getJavascriptInterface("jsCallback");
        // The bridge object the fragment registered is called by reflection; setAccessible lets
        // the call go through even when the object's class is not public.
        java.lang.reflect.Method onFound = jsCallback.getClass().getMethod("onFound", String.class);
        onFound.setAccessible(true);
        for (Object message : found) {
            onFound.invoke(jsCallback, String.valueOf(message));
        }
        // Idles the looper so work the callback posted runs before the start is read.
        shown(home);
        assertEquals(LogoutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNoticeButtonShowsAfterALoginThatKeepsTheTabs() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The notice button starts hidden when no one is logged in.
        View notice = shown(controller.get()).getView().findViewById(R.id.actionbar_notice);
        assertEquals(View.GONE, notice.getVisibility());
        // A post that needs a login logs in from home, which comes back with the same tabs.
        controller.get().loginPost();
        controller.pause();
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent).setup().get();
        returnResult(login, playLoginScreen(login, "taro", "taro-pass"));
        waitFor(login::isFinishing);
        // The login's result goes back to the same home, which then resumes with its tabs and
        // notice view intact, and the view turns visible.
        returnResult(controller.get(), login);
        controller.resume();
        waitFor(() -> notice.getVisibility() == View.VISIBLE);
    }

    @Test
    public void forcedUpdateSendsToTheStoreAndCloses() {
        // The server's config map is changed in place and put back in the finally, so later tests
        // of the class see the seed's values.
        java.util.Map<String, Object> config = server.app.config;
        Object current = config.get("currentVersion");
        Object versions = config.get("versionList");
        config.put("currentVersion", "2.0");
        // With current version 2.0 and one forcible entry for another version, home shows the
        // update dialog.
        config.put("versionList", java.util.List.of(java.util.Map.of("version", "other", "type", "forcible")));
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog_update") != null);
            android.app.AlertDialog dialog = (android.app.AlertDialog) ((android.support.v4.app.DialogFragment)
                    home.getSupportFragmentManager().findFragmentByTag("dialog_update")).getDialog();
            // No negative button, so the update cannot be declined.
            assertEquals(View.GONE, dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getVisibility());
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shown(home);
            // The positive button opens the store page of the app's package and finishes home.
            assertEquals("market://details?id=jp.melvoza.nowsoku",
                    shadowOf(home).getNextStartedActivity().getData().toString());
            assertTrue(home.isFinishing());
        } finally {
            config.put("currentVersion", current);
            config.put("versionList", versions);
        }
    }
}
