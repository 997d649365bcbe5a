/*
 * Checks the game credential path that MelvozaSPNotificationClient inherits from
 * MelvozaSPGameAuthorityClient. A setting stored through the client must read back whole. A token
 * signed with a different server secret must be refused with 400. After the device's UUID file is
 * deleted, the game login must fail with LoginFailureException. The test also checks how the minor
 * version is parsed.
 */
package jp.melvoza.amebasp.common.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.melvoza.amebasp.AmebaspTestCase;
import jp.melvoza.amebasp.common.android.notification.MelvozaSPNotificationClient;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.LoginFailureException;
import jp.melvoza.amebasp.common.notification.NotificationConst;
import jp.melvoza.amebasp.common.notification.NotificationSettingDto;

import org.junit.Test;

public class MelvozaSPGameAuthorityClientTest extends AmebaspTestCase {

    @Test
    public void gameCredentialAndTokenAreAcceptedByTheServer() throws Exception {
        logIn();
        MelvozaSPNotificationClient client = new MelvozaSPNotificationClient(manager);
        // The types are bit flags combined with OR, and the whole mask must come back unchanged.
        long types = NotificationConst.APPROVALMESSAGETYPE_BLOGCOMMENT | NotificationConst.APPROVALMESSAGETYPE_NEWMESSAGE;
        Result<Void> set = new Result<Void>();
        client.setNotificationSetting(true, 22, 7, types, set);
        set.get();
        Result<NotificationSettingDto> got = new Result<NotificationSettingDto>();
        client.getNotificationSetting(got);
        assertEquals(Integer.valueOf(22), got.get().getFromTime());
        assertEquals(Integer.valueOf(7), got.value.getToTime());
        assertEquals(types, got.value.getApprovalMessageType());

        // a token signed with another secret is refused
        String secret = (String) server.rpc.game.put("secret", "another secret");
        Result<NotificationSettingDto> badToken = new Result<NotificationSettingDto>();
        client.getNotificationSetting(badToken);
        assertEquals(400, ((BadResponseCodeException) badToken.await().failure).getResponseCode());
        // The secret is restored so the next step fails only because the credential is missing.
        server.rpc.game.put("secret", secret);

        // without the device's id there is no credential, and the game login fails
        assertTrue(new File(app.getFilesDir(), "UUID").delete());
        Result<NotificationSettingDto> noCredential = new Result<NotificationSettingDto>();
        client.getNotificationSetting(noCredential);
        assertTrue(noCredential.await().failure instanceof LoginFailureException);
    }

    @Test
    public void minorVersionIsTheSecondPartOfTheDeviceVersion() {
        MelvozaSPGameAuthorityClient client = new MelvozaSPNotificationClient(manager);
        // In "4.1.2" the second dot-separated part is 1. "11" has no second part and gives 0.
        assertEquals(1, client.getMinorVersionFromStringVersion("4.1.2"));
        assertEquals(0, client.getMinorVersionFromStringVersion("11"));
    }
}
