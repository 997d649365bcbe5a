/*
 * Checks the offline retry path. With no active network, sendPostRequestWithOfflineRetry fails at
 * once with OfflineServerCallException and stores the request in OfflineRequestInfoDao, keyed by
 * the user and the manager's client id. When a network is back, the next request sends the queue
 * first. The test covers taro first and then a visitor.
 */
package jp.melvoza.amebasp.common.android.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

import jp.melvoza.amebasp.AmebaspTestCase;
import jp.melvoza.amebasp.common.exception.OfflineServerCallException;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;
import jp.melvoza.amebasp.common.platform.user.MelvozaPlatformUserClient;
import jp.melvoza.amebasp.common.platform.user.ProfileDto;

import org.junit.Test;

public class MelvozaOAuthOfflineManagerAndroidImplTest extends AmebaspTestCase {

    /** Posts a Now while offline: it fails at once and is queued for the user. */
    private void postOffline(String message) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("message", message);
        params.put("serviceId", "1004");
        Result<Void> result = new Result<Void>();
        // The postNow URL is built from PLATFORM_SERVER_URL. message and serviceId travel as POST
        // parameters.
        manager.sendPostRequestWithOfflineRetry(MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/now/postNow/json",
                params, result, null);
        assertTrue(result.await().failure instanceof OfflineServerCallException);
    }

    /** Makes any request once online: the queue is sent first. */
    private void requestOnline(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        Result<ProfileDto> profile = new Result<ProfileDto>();
        new MelvozaPlatformUserClient(manager).getLoginUserProfile(profile);
        // The call succeeds online, and by then the queued post must already have reached the
        // server.
        assertEquals("taro", profile.get().getMelvozaId());
    }

    private int queued(String key) {
        // Counts the queued rows for the key together with this manager's client id.
        return new OfflineRequestInfoDao(app).searchIdListByMelvozaIdAndClientId(key, manager.getClientId()).size();
    }

    @Test
    public void requestMadeOfflineIsQueuedAndSentWhenOnline() throws Exception {
        logIn();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what makes the manager treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        postOffline("圏外なう");
        assertEquals(1, queued("taro"));

        requestOnline(network);
        assertEquals("圏外なう", server.platform.nows.get(server.platform.nows.size() - 1).message);
        assertEquals(0, queued("taro"));

        // a visitor who has logged in: the request is queued and retried under the visitor's key
        manager.persistVisitorNo(5L);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        postOffline("ビジターなう");
        requestOnline(network);
        assertEquals("ビジターなう", server.platform.nows.get(server.platform.nows.size() - 1).message);
        assertEquals(0, queued("***visitor***"));
    }
}
