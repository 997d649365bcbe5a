/*
 * Part of the stand-in server (see StubServer): the URL shortener, bit.ly's v3 API as the app
 * calls it (GET http://api.bit.ly/v3/shorten?login&apiKey&longUrl&format=json, answered in JSON) and the short
 * links themselves (http://bit.ly/<hash> redirects to the long URL). Like bit.ly it answers HTTP
 * 200 with its own status_code; one long URL keeps one hash.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BitlyApi {

    public static final String API_HOST = "api.bit.ly";
    public static final String HOST = "bit.ly";

    /** Long URLs by hash. */
    public final Map<String, String> links = new ConcurrentHashMap<String, String>();

    BitlyApi(StubServer stub) {
        stub.route(API_HOST, "/v3/shorten", this::shorten);
        stub.route(HOST, "/", this::expand);
    }

    private void shorten(Call call) throws Exception {
        Map<String, String> p = call.params();
        String longUrl = p.get("longUrl");
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        // Any login and apiKey values pass, and a missing apiKey alone also gives
        // MISSING_ARG_LOGIN; bit.ly checks both values and names the missing one.
        if (p.get("login") == null || p.get("apiKey") == null) {
            answer.put("status_code", 500);
            answer.put("status_txt", "MISSING_ARG_LOGIN");
            answer.put("data", List.of());
        } else if (longUrl == null || !longUrl.matches("https?://[^/]+.*")) {
            answer.put("status_code", 500);
            answer.put("status_txt", "INVALID_URI");
            answer.put("data", List.of());
        } else {
            String hash;
            synchronized (links) {
                hash = links.entrySet().stream().filter(e -> e.getValue().equals(longUrl)).map(Map.Entry::getKey)
                        .findFirst().orElse(null);
                if (hash == null) {
                    hash = Integer.toString(links.size() + 1, 36);
                    links.put(hash, longUrl);
                }
            }
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("long_url", longUrl);
            data.put("url", "http://" + HOST + "/" + hash);
            data.put("hash", hash);
            answer.put("status_code", 200);
            answer.put("status_txt", "OK");
            answer.put("data", data);
        }
        call.json(answer);
    }

    private void expand(Call call) throws Exception {
        String longUrl = links.get(call.path().substring(1));
        if (longUrl == null) {
            call.html(404, "<html><body>not found</body></html>");
        } else {
            call.redirect(longUrl);
        }
    }
}
