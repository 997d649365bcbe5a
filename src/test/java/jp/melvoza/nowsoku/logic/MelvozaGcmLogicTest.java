/*
 * Checks against the test server when MelvozaGcmLogic registers the device: the first time, for a
 * new user and once the stored last-registration stamp is a day old, but not again for the same
 * user within a day. It also checks that setEnable saves the push setting on the server and
 * locally, and that a failed request leaves both unchanged.
 */
package jp.melvoza.nowsoku.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.melvoza.nowsoku.ServerTestCase;

import org.junit.Test;


public class MelvozaGcmLogicTest extends ServerTestCase {


    /**
     * Holds server.requests' monitor while streaming it; tests compare with a count taken before
     * acting.
     */
    private long setDeviceCalls() {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.endsWith("/api/setDevice")).count();
        }
    }

    private boolean pushRegistered(String userId, String registrationId) {
        return server.push.devices.getOrDefault(userId, Set.of()).contains(registrationId);
    }

    @Test
    public void registrationSendsSetDeviceAndRegistersTheDeviceOnlyWhenDue() throws Exception {
        server.sessions.put("session-taro", "taro");
        // The server maps this session cookie to taro; syncCookie makes the API send it.
        CookieManager.getInstance().setCookie("http://melvoza.jp", "N=session-taro");
        MelvozaNowApi.getInstance(app).syncCookie();
        MelvozaGcmLogic logic = MelvozaGcmLogic.getInstance(app);
        long before = setDeviceCalls();

        // the first time GCM gives an id, which its service registers for the user
        logic.registDeviceAndUserId("taro");
        // The GCM id arrives through a started service, which the test has to run itself.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        waitFor(() -> pushRegistered("taro", logic.getRegistrationId()));
        assertEquals("android", server.app.devices.get("taro").get("device"));
        assertEquals(before + 1, setDeviceCalls());

        // the same user within a day: nothing is sent
        logic.registDeviceAndUserId("taro");
        // Idling the main looper lets queued work finish, so an unchanged count means nothing was
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, setDeviceCalls());

        // another user: the id that the device has is registered for that user
        logic.registDeviceAndUserId("jiro");
        waitFor(() -> pushRegistered("jiro", logic.getRegistrationId()));
        assertEquals("jiro", logic.getUserId());

        // a day later the same user registers again
        app.getSharedPreferences("amebanow_notification", 0).edit().putString("key_last_registed", "20000101000000").commit();
        server.push.devices.clear();
        logic.registDeviceAndUserId("jiro");
        waitFor(() -> pushRegistered("jiro", logic.getRegistrationId()));
        assertEquals(before + 3, setDeviceCalls());
    }

    /**
     * Records the enabled value only when onSuccess runs on the main thread, a marker string
     * otherwise, or onFailure's Throwable.
     */
    private List<Object> setEnable(boolean enable) {
        final List<Object> result = new ArrayList<Object>();
        MelvozaGcmLogic.getInstance(app).setEnable(enable, new MelvozaGcmLogic.EnableRequestListener() {
            @Override
            public void onSuccess(boolean enable) {
                result.add(Looper.myLooper() == Looper.getMainLooper() ? enable : "not on the main thread");
            }

            @Override
            public void onFailure(Throwable t) {
                result.add(t);
            }
        });
        waitFor(() -> !result.isEmpty());
        return result;
    }

    @Test
    public void pushSettingIsSavedOnTheServerAndLocallyAndAFailureKeepsIt() {
        MelvozaGcmLogic logic = MelvozaGcmLogic.getInstance(app);
        logic.registUserId("hanako");
        assertTrue(logic.isEnable());

        assertEquals(false, setEnable(false).get(0));
        assertEquals(false, server.push.settings.get("hanako"));
        assertFalse(logic.isEnable());

        // The finally restores the server even if the assertion fails.
        server.setDown(true);
        try {
            assertTrue(setEnable(true).get(0) instanceof Throwable);
        } finally {
            server.setDown(false);
        }
        assertEquals(false, server.push.settings.get("hanako"));
        assertFalse(logic.isEnable());
    }
}
