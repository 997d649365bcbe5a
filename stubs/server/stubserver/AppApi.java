/*
 * Part of the stand-in server (see StubServer): the app's own API on now.melvoza.jp (neta lists,
 * config, HA blacklist, setDevice, tracking, userProfile) and its static files (frame images,
 * thumbnails), answered from the seed's "neta", "config" and "haBlacklist" sections, the users,
 * and what the app sent.
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppApi {

    public static final String HOST = "now.melvoza.jp";

    /** Static files (frame images, thumbnails) are served from this folder under /static/. */
    public static final String STATIC_DIR = "stubs/server/static";

    private final StubServer stub;

    /** The neta lists by name ("new", "popular", "summerCampaign"); tests may change them. */
    public final Map<String, List<Map<String, Object>>> neta = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    public final Map<String, Object> config;

    public final Map<String, Object> haBlacklist;

    /** Each tracking call: actionType, subAction, actionParam and the session's user (or null). */
    public final List<Map<String, String>> trackingLog = new CopyOnWriteArrayList<Map<String, String>>();

    /** setDevice calls by user id ("" when no one is signed in): device and version. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();

    @SuppressWarnings("unchecked")
    AppApi(StubServer stub) {
        this.stub = stub;
        Map<String, List<Map<String, Object>>> seedNeta = (Map<String, List<Map<String, Object>>>) stub.seed.get("neta");
        for (Map.Entry<String, List<Map<String, Object>>> list : seedNeta.entrySet()) {
            neta.put(list.getKey(), Collections.synchronizedList(new ArrayList<Map<String, Object>>(list.getValue())));
        }
        config = new ConcurrentHashMap<String, Object>((Map<String, Object>) stub.seed.get("config"));
        haBlacklist = (Map<String, Object>) stub.seed.get("haBlacklist");

        stub.route(HOST, "/api/netaList", call -> netaList(call, "new"));
        stub.route(HOST, "/api/popularNetaList", call -> netaList(call, "popular"));
        stub.route(HOST, "/api/summerCampaignNetaList", call -> netaList(call, "summerCampaign"));
        stub.route(HOST, "/api/config", call -> call.json(config));
        stub.route(HOST, "/api/haBlacklist", call -> call.json(haBlacklist));
        stub.route(HOST, "/api/setDevice", this::setDevice);
        stub.route(HOST, "/api/tracking", this::tracking);
        stub.route(HOST, "/api/userProfile", this::userProfile);
        stub.route(HOST, "/static/", this::staticFile);
    }

    private void netaList(Call call, String name) throws Exception {
        List<Map<String, Object>> list;
        synchronized (neta.get(name)) {
            list = new ArrayList<Map<String, Object>>(neta.get(name));
        }
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("resultType", name);
        response.put("length", list.size());
        response.put("lastUpdateDatetime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        response.put("resultList", list);
        call.json(response);
    }

    private void setDevice(Call call) throws Exception {
        if (!"POST".equals(call.method())) {
            call.json(405, status(405, "POST only"));
            return;
        }
        Map<String, Object> user = stub.sessionUser(call);
        Map<String, String> device = new HashMap<String, String>();
        device.put("device", call.param("device"));
        device.put("version", call.param("version"));
        devices.put(user == null ? "" : (String) user.get("id"), device);
        call.json(status(200, "ok"));
    }

    private void tracking(Call call) throws Exception {
        Map<String, Object> user = stub.sessionUser(call);
        Map<String, String> log = new HashMap<String, String>();
        log.put("actionType", call.param("actionType"));
        log.put("subAction", call.param("subAction"));
        log.put("actionParam", call.param("actionParam"));
        log.put("user", user == null ? null : (String) user.get("id"));
        trackingLog.add(log);
        call.json(status(200, "ok"));
    }

    /**
     * The signed-in user's profile with the counts asked for in "fields": noticeCount from the
     * user's "notices" ({type: curious, follow or comment}), followCount from the users' "follows".
     */
    @SuppressWarnings("unchecked")
    private void userProfile(Call call) throws Exception {
        Map<String, Object> user = stub.sessionUser(call);
        if (user == null) {
            call.json(status(401, "not logged in"));
            return;
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("nickName", user.get("nickName"));
        result.put("thumbnailUrl", user.get("thumbnailUrl"));
        result.put("freeText", user.get("freeText"));
        String fields = call.param("fields");
        if ("noticeCount".equals(fields)) {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            counts.put("curiousCount", 0);
            counts.put("followCount", 0);
            counts.put("commentCount", 0);
            for (Map<String, Object> notice : (List<Map<String, Object>>) user.getOrDefault("notices", List.of())) {
                counts.merge(notice.get("type") + "Count", 1, Integer::sum);
            }
            result.put("noticeCount", counts);
        } else if ("followCount".equals(fields)) {
            int followers = 0;
            for (Map<String, Object> other : stub.users.values()) {
                if (((List<String>) other.getOrDefault("follows", List.of())).contains(user.get("id"))) {
                    followers++;
                }
            }
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            counts.put("followCount", ((List<String>) user.getOrDefault("follows", List.of())).size());
            counts.put("followerCount", followers);
            result.put("followCount", counts);
        }
        Map<String, Object> response = status(200, "ok");
        response.put("result", result);
        call.json(response);
    }

    private void staticFile(Call call) throws Exception {
        File file = new File(STATIC_DIR, call.path().substring("/static/".length()));
        if (!file.isFile()) {
            call.send(404, "text/plain", new byte[0]);
            return;
        }
        call.send(200, file.getName().endsWith(".png") ? "image/png" : "application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }

    static Map<String, Object> status(int status, String message) {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("status", status);
        response.put("message", message);
        return response;
    }
}
