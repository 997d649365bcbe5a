package jp.melvoza.amebasp.common.android.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import jp.melvoza.nowsoku.ServerTestCase;

import org.junit.Test;

import stubserver.ImgLyApi;
import twitter4j.media.MediaProvider;

public class MelvozaSPTwitterClientTest extends ServerTestCase {

    @Test
    public void pictureIsUploadedToImgLyWithTheAccountsToken() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2});
        String url = new MelvozaSPTwitterClient().uploadFile(picture.getPath(), "雪だるま", MediaProvider.IMG_LY,
                new TwitterAccount("taro", "taro-token", "taro-secret"));

        ImgLyApi.Upload upload = server.imgLy.uploads.get(0);
        assertEquals(upload.url, url);
        assertEquals("雪だるま", upload.message);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), upload.media);
        assertTrue(upload.authorization.contains("oauth_token=\"taro-token\""));
    }
}
