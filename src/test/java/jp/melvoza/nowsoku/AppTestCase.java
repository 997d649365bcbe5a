package jp.melvoza.nowsoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    private static final String[] SINGLETONS = {
        "jp.melvoza.nowsoku.logic.MelvozaNowApi#sInstance",
        "jp.melvoza.nowsoku.logic.NetaLogic#sInstance",
        "jp.melvoza.nowsoku.logic.ConfigLogic#sInstance",
        "jp.melvoza.nowsoku.logic.UserLogic#sInstance",
        "jp.melvoza.nowsoku.logic.MelvozaGcmLogic#sInstance",
        "jp.melvoza.nowsoku.db.MelvozaNowDbHelper#sInstance",
        "jp.melvoza.nowsoku.tracking.MelvozaPatriotLogDbHelper#sInstance",
        "jp.melvoza.nowsoku.tracking.MelvozaPatriotLogic#sInstance",
    };

    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSingletons() throws Exception {
        for (String singleton : SINGLETONS) {
            String[] parts = singleton.split("#");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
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
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Plays the system's part for the services that the app started: each gets its intent. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1);
        }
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
