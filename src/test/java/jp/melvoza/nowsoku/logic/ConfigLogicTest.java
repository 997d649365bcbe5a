/*
 * Tests ConfigLogic against the test server: the daily config fetch, the version check, and the
 * hardware-acceleration blacklist. checkVersion turns the asynchronous getConfig callback into a
 * return value, and clearCheckDate is called before each repeat so a check made the same day goes
 * back to the server. count reads the server's request log to prove whether a path was fetched.
 */
package jp.melvoza.nowsoku.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.melvoza.nowsoku.ServerTestCase;
import jp.melvoza.nowsoku.db.SharedPreferencesHelper;
import jp.melvoza.nowsoku.dto.FrameImageDto;
import jp.melvoza.nowsoku.utils.WebSettingUtil;

import org.junit.Test;
import org.robolectric.Robolectric;


public class ConfigLogicTest extends ServerTestCase {


    /**
     * The callback may run on another thread, so the first value it adds is awaited before being
     * returned.
     */
    private int checkVersion() {
        final List<Integer> result = new ArrayList<Integer>();
        ConfigLogic.getInstance(app).getConfig(result::add);
        waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void dailyConfigStoresFramesAndPollingTimeOnceADay() {
        assertEquals(ConfigLogic.TYPE_NONE, checkVersion());

        // The seeded config yields two frames; the second has mark 2, and the stored polling time
        // is 30.
        List<FrameImageDto> frames = new FrameImageLogic(app).getFrameImageDtos();
        assertEquals(2, frames.size());
        assertEquals("http://now.melvoza.jp/static/frame2.png", frames.get(1).getUrl());
        assertEquals(2, frames.get(1).getMark());
        assertEquals(30, new SharedPreferencesHelper(app).getNoticePollingTime());

        // A second getConfig call on the same day must not add an /api/config request.
        int configCalls = count("/api/config");
        ConfigLogic.getInstance(app).getConfig(result -> { });
        waitFor(() -> true);
        assertEquals(configCalls, count("/api/config"));
    }

    @Test
    public void versionCheckWarnsOrForcesByTheServersList() {
        // The config map belongs to the server shared by other tests, so the finally block puts
        // back the seeded values.
        Map<String, Object> config = server.app.config;
        Object current = config.get("currentVersion");
        try {
            config.put("currentVersion", "2.0");
            assertEquals(ConfigLogic.TYPE_NONE, checkVersion());

            config.put("versionList", List.of(Map.of("version", "1.0", "type", "warn")));
            ConfigLogic.getInstance(app).clearCheckDate();
            // With a "warn" entry for 1.0 the check returns TYPE_WARN; with a "forcible" entry it
            // returns TYPE_FORCE.
            assertEquals(ConfigLogic.TYPE_WARN, checkVersion());

            config.put("versionList", List.of(Map.of("version", "other", "type", "forcible")));
            ConfigLogic.getInstance(app).clearCheckDate();
            assertEquals(ConfigLogic.TYPE_FORCE, checkVersion());
        } finally {
            config.put("currentVersion", current);
            // versionList is restored from the seed's config only when that config is a map, and
            // to null otherwise.
            config.put("versionList", server.seed.get("config") instanceof Map
                    ? ((Map<?, ?>) server.seed.get("config")).get("versionList") : null);
        }
    }

    @Test
    public void haBlacklistIsStoredAndMatchedAgainstTheDevice() {
        checkVersion();
        // The blacklist download follows the config fetch, so the test waits for its request.
        waitFor(() -> count("/api/haBlacklist") > 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webview = new WebView(activity);
        // Each try reloads the stored blacklist and applies the web settings again, until the
        // blacklisted device gets a software layer.
        waitFor(() -> {
            WebSettingUtil.loadBlacklist(app);
            WebSettingUtil.amebanowSetting(activity, webview);
            return webview.getLayerType() == View.LAYER_TYPE_SOFTWARE;
        });

        // The server now lists only another model and no devices, so this device no longer
        // matches.
        server.app.haBlacklist.put("models", List.of("other-model"));
        server.app.haBlacklist.put("devices", List.of());
        ConfigLogic.getInstance(app).clearCheckDate();
        checkVersion();
        waitFor(() -> {
            // A new WebView is used on each try because the first one already has the software
            // layer set.
            WebView other = new WebView(activity);
            WebSettingUtil.loadBlacklist(app);
            WebSettingUtil.amebanowSetting(activity, other);
            return other.getLayerType() != View.LAYER_TYPE_SOFTWARE;
        });
        assertNotEquals(0, count("/api/haBlacklist"));
    }

    private static int count(String path) {
        int n = 0;
        // The server adds requests from its own threads, so the log is read under its lock; a
        // request counts when it ends with the path.
        synchronized (server.requests) {
            for (String request : server.requests) {
                if (request.endsWith(path)) {
                    n++;
                }
            }
        }
        return n;
    }
}
