/*
 * Part of the stand-in server (see StubServer): the emoji server on emoji.melvoza.jp. It keeps each
 * user's favourite emoji (seeded from the seed's "emojiFavorites": user id to a list of
 * {emojiId, imageUrl}) and lists a page of a user's favourites as JSONP for a caller with a live
 * access token (else 401).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.arnx.jsonic.JSON;

public final class EmojiApi {

    public static final String HOST = "emoji.melvoza.jp";

    /** Favourite emoji by user id, in the order they were made favourites. */
    public final Map<String, List<Map<String, Object>>> favorites = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    @SuppressWarnings("unchecked")
    EmojiApi(StubServer stub) {
        Map<String, List<Map<String, Object>>> seed = (Map<String, List<Map<String, Object>>>) stub.seed.get("emojiFavorites");
        if (seed != null) {
            for (Map.Entry<String, List<Map<String, Object>>> user : seed.entrySet()) {
                favorites.put(user.getKey(), Collections.synchronizedList(new ArrayList<Map<String, Object>>(user.getValue())));
            }
        }
        stub.route(HOST, "/api/favorite2/list/jsonp", call -> {
            if (stub.platform.authorized(call) != null) {
                list(call);
            }
        });
    }

    /** The page (from 1) of the user's favourites, size of them a page, as callback({...}). */
    private void list(Call call) throws Exception {
        int page;
        int size;
        try {
            page = Integer.parseInt(String.valueOf(call.param("page")));
            size = Integer.parseInt(String.valueOf(call.param("size")));
        } catch (NumberFormatException e) {
            page = size = 0;
        }
        if (page < 1 || size < 1) {
            call.json(400, Map.of("error", "bad page or size"));
            return;
        }
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(
                favorites.getOrDefault(String.valueOf(call.param("melvozaId")), List.of()));
        int from = Math.min((page - 1) * size, all.size());
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("page", page);
        answer.put("total", all.size());
        answer.put("data", all.subList(from, Math.min(from + size, all.size())));
        call.send(200, "text/javascript; charset=UTF-8",
                ("callback(" + JSON.encode(answer) + ")").getBytes(StandardCharsets.UTF_8));
    }
}
