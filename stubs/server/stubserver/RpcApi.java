/*
 * Part of the stand-in server (see StubServer): the platform's JSON-RPC endpoint
 * http://platform.melvoza.jp/api/rpc/json, playing the amebasp library's notification service
 * (NotificationService) for the seed's "game" (id, key, secret, name, iconFileUrl). Every call needs
 * a live access token (else 401) and the game credential header ("gameId:B64(encrypted device
 * id):B64(iv)"; the stand-in checks its game id, that the iv is a timestamp of these minutes and
 * that the encrypted part is whole AES blocks, without decrypting it). Calls that carry a game
 * token ("uuid:millis:hex") are checked by signing their arguments again: the arguments before
 * the game id, then uuid, millis, game id and game key, each as text (objects as JSON), joined by
 * ":", HMAC-SHA256 with the game secret. It keeps each user's notification setting and the
 * messages sent to each user until they are deleted.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.arnx.jsonic.JSON;

public final class RpcApi {

    public static final String PATH = "/api/rpc/json";
    public static final String CREDENTIAL_HEADER = "X-Melvoza-Credential";
    /** How far a credential's or token's time may be from now. */
    private static final long CLOCK_SKEW = 10 * 60 * 1000;
    /** The methods that carry a game token, with the number of arguments signed before the game id. */
    private static final Map<String, Integer> SIGNED = Map.of("sendMessage", 3, "getNotificationSetting", 0,
            "setNotificationSetting", 1);

    private final StubServer stub;
    private final AtomicLong sequence = new AtomicLong();

    /** The game: id, key, secret, name, iconFileUrl; tests may change it. */
    public final Map<String, Object> game;

    /** Notification settings by user id; a user with none set takes every message. */
    public final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<String, Map<String, Object>>();

    /** Messages by user id, oldest first: messageType, gameName, message, iconFileUrl, notificationId, from. */
    public final Map<String, List<Map<String, Object>>> messages = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    @SuppressWarnings("unchecked")
    RpcApi(StubServer stub) {
        this.stub = stub;
        game = new ConcurrentHashMap<String, Object>((Map<String, Object>) stub.seed.get("game"));
        stub.route(PlatformApi.HOST, PATH, this::rpc);
    }

    @SuppressWarnings("unchecked")
    private void rpc(Call call) throws Exception {
        String userId = stub.platform.authorized(call);
        if (userId == null) {
            return;
        }
        // A body that is not JSON throws here, so StubServer answers 500 in plain text, not the
        // JSON-RPC 2.0 parse error -32700 that the standard calls for.
        Map<String, Object> request = JSON.decode(new String(call.body(), StandardCharsets.UTF_8));
        List<Object> params = (List<Object>) request.get("params");
        String method = String.valueOf(request.get("method"));
        // Every request gets a response, even one without an id, which JSON-RPC 2.0 treats as a
        // notification that gets no response.
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("jsonrpc", "2.0");
        response.put("id", request.get("id"));
        if (!credentialOk(call.header(CREDENTIAL_HEADER))) {
            response.put("error", error(-32603, "bad game credential", "LoginFailureException"));
        } else if (SIGNED.containsKey(method) && !signedOk(params, SIGNED.get(method))) {
            response.put("error", error(-32602, "bad game token", null));
        } else if ("getNotificationSetting".equals(method)) {
            response.put("result", settingOf(userId));
        } else if ("setNotificationSetting".equals(method)) {
            settings.put(userId, (Map<String, Object>) params.get(0));
            response.put("result", null);
        } else if ("sendMessage".equals(method)) {
            String to = String.valueOf(params.get(0));
            if (!stub.users.containsKey(to)) {
                response.put("error", error(-32602, "no user " + to, null));
            } else {
                if (Boolean.TRUE.equals(settingOf(to).get("notificationApproval"))) {
                    Map<String, Object> message = new LinkedHashMap<String, Object>();
                    message.put("messageType", params.get(2));
                    message.put("gameName", game.get("name"));
                    message.put("message", params.get(1));
                    message.put("iconFileUrl", game.get("iconFileUrl"));
                    message.put("notificationId", sequence.incrementAndGet());
                    message.put("from", userId);
                    messagesOf(to).add(message);
                }
                response.put("result", null);
            }
        } else if ("receiveMessage".equals(method)) {
            List<Map<String, Object>> own = messagesOf(userId);
            response.put("result", !isGame(params.get(0)) || own.isEmpty() ? null : own.get(0));
        } else if ("deleteMessage".equals(method)) {
            String id = String.valueOf(params.get(0));
            if (messagesOf(userId).removeIf(m -> String.valueOf(m.get("notificationId")).equals(id))) {
                response.put("result", null);
            } else {
                response.put("error", error(-32602, "no message " + id, null));
            }
        } else {
            response.put("error", error(-32601, "no method " + method, null));
        }
        call.json(response);
    }

    private Map<String, Object> settingOf(String userId) {
        return settings.computeIfAbsent(userId, id -> {
            Map<String, Object> setting = new LinkedHashMap<String, Object>();
            setting.put("notificationApproval", true);
            setting.put("approvalMessageType", 63);
            return setting;
        });
    }

    private List<Map<String, Object>> messagesOf(String userId) {
        return messages.computeIfAbsent(userId, id -> Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
    }

    private boolean isGame(Object gameId) {
        return String.valueOf(game.get("id")).equals(String.valueOf(gameId));
    }

    private static boolean recent(long millis) {
        return Math.abs(System.currentTimeMillis() - millis) <= CLOCK_SKEW;
    }

    /** gameId:B64(AES blocks):B64(iv), the iv being yyyyMMddHHmmssSS of now. */
    private boolean credentialOk(String credential) {
        String[] parts = credential == null ? new String[0] : credential.split(":");
        if (parts.length != 3 || !isGame(parts[0])) {
            return false;
        }
        try {
            byte[] encrypted = Base64.getDecoder().decode(parts[1]);
            String iv = new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.US_ASCII);
            return encrypted.length > 0 && encrypted.length % 16 == 0
                    && iv.length() == 16 && recent(new SimpleDateFormat("yyyyMMddHHmmss").parse(iv.substring(0, 14)).getTime());
        } catch (Exception e) {
            return false;
        }
    }

    /** The arguments before the game id are signed; the game id follows them and the token it. */
    private boolean signedOk(List<Object> params, int signedCount) {
        if (params.size() != signedCount + 2 || !isGame(params.get(signedCount))) {
            return false;
        }
        String[] token = String.valueOf(params.get(signedCount + 1)).split(":");
        try {
            if (token.length != 3 || !recent(Long.parseLong(token[1]))) {
                return false;
            }
            List<Object> signed = new ArrayList<Object>(params.subList(0, signedCount));
            signed.addAll(List.of(token[0], token[1], game.get("id"), game.get("key")));
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < signed.size(); i++) {
                Object value = signed.get(i);
                data.append(i == 0 ? "" : ":").append(value == null ? ""
                        : value instanceof String || value instanceof Number || value instanceof Boolean
                        ? String.valueOf(value) : JSON.encode(value));
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(game.get("secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(token[2]);
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, Object> error(int code, String message, String data) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        error.put("data", data);
        return error;
    }
}
