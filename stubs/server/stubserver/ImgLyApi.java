/*
 * Part of the stand-in server (see StubServer): img.ly's picture upload for Twitter clients
 * (http://img.ly/api/2/upload.json, OAuth Echo). It takes a multipart "media" file and an optional
 * "message" with the Echo headers (X-Auth-Service-Provider naming Twitter's verify_credentials,
 * X-Verify-Credentials-Authorization with the consumer key, the user's token and a signature;
 * Twitter's check of them is not played), stores the picture and answers its URL.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ImgLyApi {

    public static final String HOST = "img.ly";
    public static final String PROVIDER = "https://api.twitter.com/1/account/verify_credentials.json";

    /** An uploaded picture. */
    public static final class Upload {
        public final String url;
        public final byte[] media;
        public final String message;
        public final String authorization;

        Upload(String url, byte[] media, String message, String authorization) {
            this.url = url;
            this.media = media;
            this.message = message;
            this.authorization = authorization;
        }
    }

    /** Uploaded pictures, oldest first. */
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    ImgLyApi(StubServer stub) {
        stub.route(HOST, "/api/2/upload.json", this::upload);
    }

    private void upload(Call call) throws Exception {
        String authorization = call.header("X-Verify-Credentials-Authorization");
        if (!PROVIDER.equals(call.header("X-Auth-Service-Provider")) || authorization == null
                || !authorization.startsWith("OAuth ") || !authorization.contains("oauth_consumer_key=\"")
                || !authorization.contains("oauth_token=\"") || !authorization.contains("oauth_signature=\"")) {
            call.json(401, Map.of("error", "no OAuth Echo credentials"));
            return;
        }
        byte[] media = call.files().get("media");
        if (media == null || media.length == 0) {
            call.json(400, Map.of("error", "no media"));
            return;
        }
        Upload upload;
        synchronized (uploads) {
            upload = new Upload("http://img.ly/" + (uploads.size() + 1), media, call.param("message"), authorization);
            uploads.add(upload);
        }
        call.json(Map.of("url", upload.url));
    }
}
