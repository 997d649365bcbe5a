/*
 * Part of the stand-in server (see StubServer): the platform API under http://platform.melvoza.jp/api/.
 * Every call needs a live access token of OAuthApi ("Authorization: OAuth token"), else 401.
 * It answers user profiles from the seed's users, stores registered images (multipart upload) and
 * stores posted Nows and replies with their image and reply target.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PlatformApi {

    public static final String HOST = "platform.melvoza.jp";

    /** A registered image. */
    public static final class Image {
        public final String id;
        public final String userId;
        public final String packageName;
        public final String fileName;
        public final byte[] content;

        Image(String id, String userId, String packageName, String fileName, byte[] content) {
            this.id = id;
            this.userId = userId;
            this.packageName = packageName;
            this.fileName = fileName;
            this.content = content;
        }
    }

    /** A posted Now; a reply has replyId and kijiId. */
    public static final class Now {
        public final String id;
        public final String userId;
        public final String message;
        public final String imageId;
        public final String replyId;
        public final String kijiId;
        public final String serviceId;

        Now(String id, String userId, Map<String, String> p) {
            this.id = id;
            this.userId = userId;
            this.message = p.get("message");
            this.imageId = p.get("imageId");
            this.replyId = p.get("replyId");
            this.kijiId = p.get("kijiId");
            this.serviceId = p.get("serviceId");
        }
    }

    private final StubServer stub;
    private final AtomicLong sequence = new AtomicLong();

    /** Registered images by id. */
    public final Map<String, Image> images = new ConcurrentHashMap<String, Image>();
    /** Posted Nows and replies, oldest first. */
    public final List<Now> nows = Collections.synchronizedList(new ArrayList<Now>());

    PlatformApi(StubServer stub) {
        this.stub = stub;
        stub.route(HOST, "/api/user/getLoginUserProfile/json", this::getLoginUserProfile);
        stub.route(HOST, "/api/user/getProfiles/json", this::getProfiles);
        stub.route(HOST, "/api/image/registImage/json", this::registImage);
        stub.route(HOST, "/api/now/postNow/json", call -> post(call, false));
        stub.route(HOST, "/api/now/postReply/json", call -> post(call, true));
    }

    /** The public part of a seed user, or an empty profile for an unknown one. */
    private static Map<String, Object> profile(Map<String, Object> user) {
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        if (user != null) {
            profile.put("melvozaId", user.get("id"));
            profile.put("nickName", user.get("nickName"));
            profile.put("thumbnailUrl", user.get("thumbnailUrl"));
            profile.put("freeText", user.get("freeText"));
        }
        return profile;
    }

    /** The caller's user id, or null after answering 401. */
    String authorized(Call call) throws Exception {
        String userId = stub.oauth.userOf(call);
        if (userId == null) {
            call.json(401, Map.of("error", "unauthorized"));
        }
        return userId;
    }

    private void getLoginUserProfile(Call call) throws Exception {
        String userId = authorized(call);
        if (userId != null) {
            call.json(Map.of("profile", profile(stub.users.get(userId))));
        }
    }

    private void getProfiles(Call call) throws Exception {
        if (authorized(call) == null) {
            return;
        }
        List<Map<String, Object>> profiles = new ArrayList<Map<String, Object>>();
        for (String id : String.valueOf(call.param("melvozaIds")).split(",")) {
            profiles.add(profile(stub.users.get(id)));
        }
        call.json(Map.of("profileList", profiles));
    }

    private void registImage(Call call) throws Exception {
        String userId = authorized(call);
        if (userId == null) {
            return;
        }
        byte[] content = call.files().get("imageFile");
        if (content == null || content.length == 0) {
            call.json(400, Map.of("error", "no imageFile"));
            return;
        }
        String id = "img" + sequence.incrementAndGet();
        images.put(id, new Image(id, userId, call.param("packageName"), call.param("fileName"), content));
        call.json(Map.of("imageId", id));
    }

    private void post(Call call, boolean reply) throws Exception {
        String userId = authorized(call);
        if (userId == null) {
            return;
        }
        Map<String, String> p = call.params();
        String imageId = p.get("imageId");
        if (p.get("message") == null || (imageId != null && !images.containsKey(imageId))
                || (reply && (p.get("replyId") == null || p.get("kijiId") == null))) {
            call.json(400, Map.of("error", "bad parameters"));
            return;
        }
        Now now = new Now("now" + sequence.incrementAndGet(), userId, p);
        nows.add(now);
        call.json(Map.of("id", now.id));
    }
}
