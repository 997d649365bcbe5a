/*
 * Part of the stand-in server (see StubServer): the push-notification SDK's server on
 * push.melvoza.jp, a JSON-RPC 2.0 endpoint at /rpc that keeps each user's devices (GCM
 * registration ids) and notification setting, and the messages sent to them.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.arnx.jsonic.JSON;

public final class PushApi {

    public static final String HOST = "push.melvoza.jp";

    /** Registration ids by user id; a registration id belongs to the user who registered it last. */
    public final Map<String, Set<String>> devices = new ConcurrentHashMap<String, Set<String>>();

    /** notificationApproval by user id; a user with none set takes notices. */
    public final Map<String, Boolean> settings = new ConcurrentHashMap<String, Boolean>();

    /** Messages sent, each with the registration id ("to") it is for, for GCM to deliver. */
    public final List<Map<String, Object>> sent = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    PushApi(StubServer stub) {
        stub.route(HOST, "/rpc", this::rpc);
    }

    @SuppressWarnings("unchecked")
    private void rpc(Call call) throws Exception {
        Map<String, Object> request = JSON.decode(new String(call.body(), StandardCharsets.UTF_8));
        Map<String, Object> params = (Map<String, Object>) request.get("params");
        String userId = (String) params.get("userId");
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("jsonrpc", "2.0");
        // A request without an id still gets an answer here, with id null. JSON-RPC 2.0 treats
        // such a request as a notification and sends no response.
        response.put("id", request.get("id"));
        Object method = request.get("method");
        if (userId == null || userId.isEmpty()) {
            response.put("error", error(-32602, "no userId"));
        } else if ("registDevice".equals(method)) {
            String registrationId = (String) params.get("registrationId");
            for (Set<String> ids : devices.values()) {
                ids.remove(registrationId);
            }
            devices.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet()).add(registrationId);
            response.put("result", null);
        } else if ("getNotificationSetting".equals(method)) {
            response.put("result", Map.of("notificationApproval", settings.getOrDefault(userId, true)));
        } else if ("setNotificationSetting".equals(method)) {
            settings.put(userId, (Boolean) params.get("notificationApproval"));
            response.put("result", null);
        } else if ("sendMessage".equals(method)) {
            String to = (String) params.get("to");
            int count = 0;
            if (settings.getOrDefault(to, true)) {
                for (String registrationId : devices.getOrDefault(to, Set.of())) {
                    Map<String, Object> message = new LinkedHashMap<String, Object>((Map<String, Object>) params.get("message"));
                    message.put("to", registrationId);
                    sent.add(message);
                    count++;
                }
            }
            response.put("result", count);
        } else {
            response.put("error", error(-32601, "no method " + method));
        }
        call.json(response);
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }
}
