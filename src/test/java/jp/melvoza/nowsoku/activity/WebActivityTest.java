/*
 * Drives WebActivity under Robolectric, starting it from HomeActivity's startWebActivity and
 * building it from the intent home recorded, so its extras are the ones home really sends. The
 * first test follows links, history buttons, pull-to-refresh and app-scheme links in the page
 * fragment, then hands finished results back to home. The second test recreates the activity and
 * checks it still holds a single page. The third test sets up a logged-in session so that polling
 * fills the tab badge and the notice marker, and it checks that a link in the notice dialog opens
 * in a home tab.
 */
package jp.melvoza.nowsoku.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.constant.Urls;
import jp.melvoza.nowsoku.dialog.NoticeDialogFragment;
import jp.melvoza.nowsoku.fragment.web.TabWebFragment;
import jp.melvoza.nowsoku.logic.UserLogic;

import org.junit.Test;
import org.robolectric.Robolectric;


public class WebActivityTest extends ServerTestCase {


    /** Opens WebActivity from the home screen as a tab page's other-domain link does. */
    private WebActivity open(HomeActivity home, String url) {
        // startWebActivity starts for a result, and getNextStartedActivityForResult takes that
        // intent off home's queue, so each call to this helper consumes exactly one start; setup()
        // then runs create, start and resume on the new activity.
        home.startWebActivity(url);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void webActivityNavigatesAndHandsItsResultsToHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebActivity web = open(home, "http://other.example/a");
        shown(home);
        Fragment page = web.getSupportFragmentManager().findFragmentById(R.id.web_fragment);
        WebView webView = webView(page);
        // The URL passed to startWebActivity is the first page the fragment loads.
        assertEquals("http://other.example/a", shadowOf(webView).getLastLoadedUrl());

        // Links load in place; back, next and reload walk the history and reload the last page.
        follow(page, Urls.URL_BASE + "/now/search?query=b");
        assertEquals(Urls.URL_BASE + "/now/search?query=b", shadowOf(webView).getLastLoadedUrl());
        // The web view's history as its pages were loaded; each page start sets the buttons.
        shadowOf(webView).pushEntryToHistory("http://other.example/a");
        shadowOf(webView).pushEntryToHistory(Urls.URL_BASE + "/now/search?query=b");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, Urls.URL_BASE + "/now/search?query=b", null);
        page.getView().findViewById(R.id.web_btn_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Reporting the first URL as started makes it the last page, which is why reload loads "a"
        // even though the last loadUrl call was for search?query=b.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://other.example/a", null);
        page.getView().findViewById(R.id.web_btn_next).performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        page.getView().findViewById(R.id.web_btn_reload).performClick();
        assertEquals("http://other.example/a", shadowOf(webView).getLastLoadedUrl());
        // Pulling the page down reloads the last page too.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, Urls.URL_BASE + "/now/search?query=b", null);
        View pull = page.getView().findViewById(R.id.web_pulltorefresh);
        long t = android.os.SystemClock.uptimeMillis();
        // All four events share time t. The finger goes down at y=10 and lifts at y=400, a 390 px
        // downward drag, with two moves in between so the pull is seen as it grows.
        pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
        pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 50, 60, 0));
        pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 50, 400, 0));
        pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 50, 400, 0));
        assertEquals(Urls.URL_BASE + "/now/search?query=b", shadowOf(webView).getLastLoadedUrl());
        // The app scheme carries a URL-encoded target and title; the swipe modal opens as another
        // WebActivity for a result, and the "extra_mode" default of 0 makes a missing mode fail
        // the check.
        follow(page, "nowsokuApi://openSwipeModal?url=http%3A%2F%2Fother.example%2Fs&title=S");
        Intent swipe = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(WebActivity.MODE_SWIPE, swipe.getIntExtra("extra_mode", 0));

        // changeTab closes it and home moves to the tab.
        follow(page, "nowsokuApi://changeTab?id=favorite");
        assertTrue(web.isFinishing());
        // Only after the finished activity's result reaches home does home show the favorite tab.
        returnResult(home, web);
        assertEquals(Urls.URL_FAVORITE, shadowOf(webView(shown(home))).getLastLoadedUrl());

        // A login inside it asks home to reload its tabs.
        WebActivity login = open(home, "http://other.example/c");
        // The page shown before the login is kept, so the identity check below can prove that home
        // built new tabs.
        Fragment before = shown(home);
        follow(login.getSupportFragmentManager().findFragmentById(R.id.web_fragment), Urls.URL_BASE + "/now/app/login");
        Intent loginIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        // The login result is delivered straight into the WebActivity, as if LoginActivity had
        // finished successfully.
        shadowOf(login).receiveResult(loginIntent, LoginActivity.RESULT_LOGIN_SUCCESS, null);
        returnResult(home, login);
        assertNotSame(before, shown(home));
    }

    @Test
    public void webActivityKeepsOnePageWhenRecreated() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.startWebActivity("http://other.example/r");
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        // recreate() destroys the activity and builds it again from the same intent, as a
        // configuration change does.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().recreate().get();
        shown(web);
        // Null slots are filtered out because the support fragment manager's list can hold them;
        // exactly one real fragment shows the restore did not add a second page.
        assertEquals(1, web.getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
        Fragment page = web.getSupportFragmentManager().findFragmentById(R.id.web_fragment);
        WebView webView = webView(page);
        assertEquals("http://other.example/r", shadowOf(webView).getLastLoadedUrl());
        // Back steps through the shown page's history.
        shadowOf(webView).pushEntryToHistory("http://other.example/r");
        shadowOf(webView).pushEntryToHistory("http://other.example/s");
        // With two history entries, back goes to the web view instead of closing the activity.
        pressBack(web);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void noticeDialogAndBadgesComeFromPolling() {
        // The local login id, the server's session table and the session cookie are all made to
        // name the same user.
        UserLogic.getInstance(app).setLoginUserId("taro");
        server.sessions.put("session-web", "taro");
        CookieManager.getInstance().setCookie("http://melvoza.jp", "N=session-web");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Child 1 of the tab layout is the second tab; its number text is the badge.
        TextView badge = (TextView) ((android.view.ViewGroup) home.findViewById(R.id.home_tab_layout))
                .getChildAt(1).findViewById(R.id.tab_home_txt_number);
        // Polling runs in the background, so the test waits for the badge before reading its
        // count.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, shown(home).getView().findViewById(R.id.actionbar_notice_new).getVisibility());

        shown(home).getView().findViewById(R.id.actionbar_notice).performClick();
        shown(home);
        NoticeDialogFragment notice = (NoticeDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(NoticeDialogFragment.TAG);
        shown(home);
        WebView noticeView = (WebView) notice.getDialog().findViewById(R.id.webview);
        assertEquals(Urls.URL_NOTICE, shadowOf(noticeView).getLastLoadedUrl());
        // Calling the client's shouldOverrideUrlLoading directly stands for a tap on a site link
        // inside the notice page; the dialog must close and the link must load in a home tab.
        shadowOf(noticeView).getWebViewClient().shouldOverrideUrlLoading(noticeView, Urls.URL_BASE + "/now/search?query=n");
        shown(home);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(NoticeDialogFragment.TAG));
        assertTrue(shown(home) instanceof TabWebFragment);
        assertEquals(Urls.URL_BASE + "/now/search?query=n", shadowOf(webView(shown(home))).getLastLoadedUrl());
    }
}
