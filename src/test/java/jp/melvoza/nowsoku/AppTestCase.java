package jp.melvoza.nowsoku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthLoginActivity;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthLogoutActivity;
import jp.melvoza.nowsoku.R;

import jp.melvoza.framework.http.HttpRequester;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Base of the app's tests: each test gets the app's singletons fresh (Robolectric keeps static
 * state between tests), and can wait for background work while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Each entry is "class#static field" and is reset after every test. A singleton field that is
     * not listed keeps its value into the next test.
     */
    private static final String[] SINGLETONS = {
        "jp.melvoza.nowsoku.logic.MelvozaNowApi#sInstance",
        "jp.melvoza.nowsoku.logic.NetaLogic#sInstance",
        "jp.melvoza.nowsoku.logic.ConfigLogic#sInstance",
        "jp.melvoza.nowsoku.logic.UserLogic#sInstance",
        "jp.melvoza.nowsoku.logic.PostLogic#sInstance",
        "jp.melvoza.nowsoku.logic.MelvozaGcmLogic#sInstance",
        "jp.melvoza.nowsoku.db.MelvozaNowDbHelper#sInstance",
        "jp.melvoza.nowsoku.tracking.MelvozaPatriotLogDbHelper#sInstance",
        "jp.melvoza.nowsoku.tracking.MelvozaPatriotLogic#sInstance",
        "jp.melvoza.amebasp.common.android.util.ServiceUtil#holdActivity",
        "jp.melvoza.amebasp.common.android.util.UuidCreator#id",
        "jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthOfflineManagerAndroidImpl#instanceMap",
        "jp.melvoza.nowsoku.util.ToastUtil#sCanShowToastTime",
    };

    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSingletons() throws Exception {
        for (String singleton : SINGLETONS) {
            String[] parts = singleton.split("#");
            // A listed class or field that has been renamed makes this throw, which fails the
            // teardown of every test.
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            // A database helper is closed before its reference is dropped, so its open connection
            // does not outlive the test.
            if (field.get(null) instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) field.get(null)).close();
            }
            // A null value is no Map and falls through to the checks below. Maps are emptied in
            // place, long fields are zeroed, and any other field is nulled so the next lookup
            // builds a new instance.
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else if (field.getType() == long.class) {
                // A toast shown by the last test would hold back the next one's for seconds.
                field.setLong(null, 0);
            } else {
                field.set(null, null);
            }
        }
        // Cookies are held by HttpRequester across tests, so one test's login would carry into the
        // next.
        HttpRequester.removeAllCookie();
        // Pooled connections go too: the next test class's server is another one, and a POST on a
        // connection that the last one closed fails (the client checks none for staleness).
        Field client = HttpRequester.class.getDeclaredField("sHttpClient");
        client.setAccessible(true);
        ((HttpClient) client.get(null)).getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper, its clock moving on with real time, until the condition holds
     * (background tasks post their results there).
     */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time bound the wait, so a condition that never holds fails with
        // "timed out" rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the looper clock on 10 ms and runs what is due, so delayed posts fire.
            // The sleep gives background threads real time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Plays the browser on the OAuth login screen that the opener started: gets the form from the
     * stand-in, posts it with the user's password and hands the answer's URL to the screen's
     * WebViewClient. Returns the screen.
     */
    public static Activity playLoginScreen(Activity opener, String userId, String password) throws Exception {
        // Takes the opener's next activity started for result, so each call consumes one start.
        Intent started = shadowOf(opener).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(MelvozaOAuthLoginActivity.class, started).setup().get();
        // The web view is the first child of the screen's content view.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);

        // The page is fetched here directly, because the web view under Robolectric loads nothing.
        String page = read(open(shadowOf(webView).getLastLoadedUrl()));
        StringBuilder form = new StringBuilder("id=" + userId + "&password=" + password);
        // Hidden inputs are copied into the form. Their values arrive HTML-escaped, so &amp; is
        // turned back into & before URL-encoding. The id and password go in unencoded, so they
        // must hold no & or =.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=')
                    .append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
        }
        HttpURLConnection post = open("http://melvoza.jp/oauth/authorize");
        post.setDoOutput(true);
        post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        String location = post.getHeaderField("Location");
        // A redirect means the login succeeded: its cookie goes to the shared CookieManager and
        // the client gets its URL as the next page. Without a redirect, the server answered with
        // the wrong-password page.
        if (location != null) {
            CookieManager.getInstance().setCookie("http://melvoza.jp/", post.getHeaderField("Set-Cookie"));
            shadowOf(webView).getWebViewClient().onPageStarted(webView, location, null);
        } else {
            assertTrue(read(post).contains("IDかパスワードが違います"));
            shadowOf(webView).getWebViewClient().onPageStarted(webView, post.getURL().toString(), null);
        }
        return screen;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // If the redirect were followed, the Location header the caller checks would be lost.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Waits for LogoutActivity's logout screen and hands its result back; returns LogoutActivity once it has finished. */
    public static Activity playLogout(Activity logoutActivity) {
        Intent started = shadowOf(logoutActivity).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(MelvozaOAuthLogoutActivity.class, started).setup().get();
        // The logout screen finishes by itself once its work posts back. Its result then goes to
        // logoutActivity, which finishes on receiving it.
        waitFor(screen::isFinishing);
        returnResult(logoutActivity, screen);
        waitFor(logoutActivity::isFinishing);
        return logoutActivity;
    }

    /** Hands a finished screen's result back to the activity that started it, as the system does. */
    public static void returnResult(Activity opener, Activity screen) {
        // Only a finished screen has a final result code and intent to hand back.
        assertTrue(screen.isFinishing());
        shadowOf(opener).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Plays the system's part for the services that the app started: each gets its intent. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws ClassNotFoundException {
        // Each started service is taken off the queue once and run as a first start, with flags 0
        // and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1);
        }
    }

    /** The shown fragment of the activity, once the main looper has run. */
    public static Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        // If more than one fragment is visible, the last in the manager's list is returned; if
        // none is, null.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                shown = fragment;
            }
        }
        return shown;
    }

    public static WebView webView(Fragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.webview);
    }

    /** Taps a tab of the home screen. */
    public static void clickTab(Activity home, int index) {
        ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildAt(index).performClick();
    }

    public static void pressBack(Activity activity) {
        // Both down and up are sent, as a real press does, because handlers that act on up need
        // the second event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Follows a link in the page as the web view does. */
    public static void follow(Fragment page, String url) {
        WebView webView = webView(page);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Starts the stand-in server with the default seed; stop it when the test class ends. */
    public static StubServer startServer() {
        try {
            return StubServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
