/*
 * Uploads 100,000 random bytes as a multipart POST built with HttpRequester and run through
 * HttpExecutor with a JSON parser. It then checks that the server stored exactly those bytes under
 * the returned imageId. It also checks that the progress listener was called more than once and
 * that its last call reported the whole body as sent.
 */
package jp.melvoza.framework.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.melvoza.amebasp.AmebaspTestCase;
import jp.melvoza.framework.http.json.JsonicParser;

import org.junit.Test;

public class HttpRequesterTest extends AmebaspTestCase {

    @Test
    public void multipartUploadReportsItsProgressAndArrivesWhole() throws Exception {
        logIn();
        File picture = File.createTempFile("picture", ".jpg");
        byte[] content = new byte[100000];
        // A fixed seed of 7 gives the same bytes on every run, so a mismatch can be reproduced.
        new java.util.Random(7).nextBytes(content);
        Files.write(picture.toPath(), content);
        final List<long[]> progress = new ArrayList<long[]>();

        HttpRequester requester = new HttpRequester.Builder("http://platform.melvoza.jp/api/image/registImage/json")
                .header("Authorization", "OAuth " + manager.getOAuthToken().getAccessToken())
                .parameter("fileName", "picture.jpg")
                .parameter("imageFile", picture)
                .multipartProgressListener((num, total) -> progress.add(new long[] {num, total}))
                .create();
        Map<?, ?> result = new HttpExecutor<Map>(requester, new JsonicParser()).multipartpost().executeSync(Map.class);

        assertArrayEquals(content, server.platform.images.get(result.get("imageId")).content);
        long[] last = progress.get(progress.size() - 1);
        // The last report has num equal to total, so the body was sent to its end.
        assertEquals(last[1], last[0]);
        // The final count must exceed the file's 100,000 bytes, so the count covers more of the
        // body than the file alone, and more than one report shows progress was given along the
        // way.
        assertTrue(last[0] > content.length && progress.size() > 1);
    }
}
