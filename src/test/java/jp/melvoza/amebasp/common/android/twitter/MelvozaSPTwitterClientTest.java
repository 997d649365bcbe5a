/*
 * Runs the Twitter PIN sign-in and an img.ly upload against the stub server. The test fetches a
 * request token, then posts it to the authorize page together with taro's id and password. It cuts
 * the PIN out of the page's code element and exchanges the PIN for an account, then uploads a
 * picture with that account. The stub's recorded upload must show the returned URL, the message,
 * the file bytes, and an OAuth header carrying the account's token.
 */
package jp.melvoza.amebasp.common.android.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.nowsoku.ServerTestCase;

import org.junit.Test;

import stubserver.ImgLyApi;
import twitter4j.auth.RequestToken;
import twitter4j.media.MediaProvider;

public class MelvozaSPTwitterClientTest extends ServerTestCase {

    @Test
    public void aPinSignInGivesTheScreenNameAndThePictureIsUploadedWithItsToken() throws Exception {
        MelvozaSPTwitterClient client = new MelvozaSPTwitterClient();
        RequestToken requestToken = client.createTwitterFactory().getInstance().getOAuthRequestToken();
        // The user signs in on the authorize page, which shows the PIN.
        HttpURLConnection authorize = (HttpURLConnection) new URL("http://api.twitter.com/oauth/authorize").openConnection();
        // setDoOutput makes HttpURLConnection send the form as a POST.
        authorize.setDoOutput(true);
        authorize.getOutputStream().write(("oauth_token=" + requestToken.getToken() + "&id=taro&password=taro-pass")
                .getBytes(StandardCharsets.UTF_8));
        // Group 1 is the text inside the code element, which is the PIN.
        Matcher pin = Pattern.compile("<code>(.+)</code>")
                .matcher(new String(authorize.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(pin.find());
        TwitterAccount account = client.getAccessTokenByOAuth(requestToken, pin.group(1));
        assertEquals("taro", account.userName);

        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2});
        String url = client.uploadFile(picture.getPath(), "雪だるま", MediaProvider.IMG_LY, account);

        ImgLyApi.Upload upload = server.imgLy.uploads.get(0);
        assertEquals(upload.url, url);
        assertEquals("雪だるま", upload.message);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), upload.media);
        // The Authorization header must carry the account's access token in quotes, as the OAuth
        // header format requires.
        assertTrue(upload.authorization.contains("oauth_token=\"" + account.token + "\""));
    }
}
