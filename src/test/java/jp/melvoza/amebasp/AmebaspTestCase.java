package jp.melvoza.amebasp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.nowsoku.ServerTestCase;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Base of the amebasp library's tests: the stand-in server for the class, a screen of a client app
 * with its OAuth manager, and logging in through the stand-in's login screen.
 */
public abstract class AmebaspTestCase extends ServerTestCase {

    /** A screen of a client app: every screen extends MelvozaOAuthClientActivity. */
    public static class ClientActivity extends MelvozaOAuthClientActivity {
    }

    /** Takes a listener's callback, which comes on the UI thread. */
    public static class Result<T> implements MelvozaOAuthRequestListener<T> {
        /**
         * done is written after value or failure in both callbacks, so await, which polls done
         * from the test thread, never sees it set before the result; volatile makes these writes
         * visible across threads.
         */
        public volatile boolean done;
        public volatile T value;
        public volatile Throwable failure;

        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        public void onFailure(Throwable exception) {
            failure = exception;
            done = true;
        }

        /**
         * Waits until either callback has run; it does not check which one, so callers look at
         * failure themselves.
         */
        public Result<T> await() {
            waitFor(() -> done);
            return this;
        }

        /** Waits for the callback and returns the result, failing on a failure. */
        public T get() {
            assertNull(await().failure);
            return value;
        }
    }

    protected Activity activity;
    protected MelvozaOAuthManagerAndroidImpl manager;

    @Before
    public void setUpManager() {
        // setup() takes the screen through create, start and resume, so the manager is built on a
        // running activity.
        activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
        manager = new MelvozaOAuthManagerAndroidImpl(activity);
    }

    /** Logs taro in: the login screen, the stand-in's form, the token and the user id. */
    protected void logIn() throws Exception {
        Result<Void> result = new Result<Void>();
        manager.login(result);
        // login starts the login screen for a result; the outcome reaches the manager only when
        // that result is handed back to activity.
        returnResult(activity, playLoginScreen(activity, "taro", "taro-pass"));
        result.get();
        assertTrue(manager.isAvailableOAuthToken());
    }
}
