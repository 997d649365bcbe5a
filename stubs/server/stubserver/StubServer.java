/*
 * The stand-in server: one small HTTP server on 127.0.0.1 port 80 that plays every server the app
 * calls (the hosts file in src/test/resources points their names here). It keeps its state in
 * memory, seeded from a JSON file (users, neta, frames, config), and answers from that state and
 * from what the app sent. Each part of it is a class of this package that registers its routes.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import net.arnx.jsonic.JSON;

public final class StubServer {

    public interface Route {
        void handle(Call call) throws Exception;
    }

    /** The name of the session cookie that a sign-in sets for the site's domain. */
    public static final String SESSION_COOKIE = "N";

    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private volatile boolean down;

    /** The seed file's content; each part takes its own section. */
    public final Map<String, Object> seed;

    /** Users by id, from the seed's "users": {id, password, nickName, ...}. */
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<String, Map<String, Object>>();

    /** Sign-in sessions: session cookie value to user id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    /** The OAuth server (authorize page, token, profile, logout). */
    public final OAuthApi oauth;

    /** The platform API (user profiles, image registration, Now post and reply). */
    public final PlatformApi platform;

    /** Every request, as "METHOD host/path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public final AppApi app;

    public final PushApi push;

    /** The platform's blog API (entries and themes). */
    public final BlogApi blog;

    /** The emoji server (favourite emoji). */
    public final EmojiApi emoji;

    /** The platform's JSON-RPC endpoint (the library's notification service, game credential and token). */
    public final RpcApi rpc;

    /** img.ly's picture upload for Twitter clients. */
    public final ImgLyApi imgLy;

    /** Twitter's OAuth and status update. */
    public final TwitterApi twitter;

    /** The URL shortener (bit.ly). */
    public final BitlyApi bitly;

    @SuppressWarnings("unchecked")
    private StubServer(Map<String, Object> seed) throws IOException {
        this.seed = seed;
        for (Map<String, Object> user : (List<Map<String, Object>>) seed.get("users")) {
            users.put((String) user.get("id"), new HashMap<String, Object>(user));
        }
        oauth = new OAuthApi(this);
        platform = new PlatformApi(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Call call = new Call(exchange);
            requests.add(call.method() + " " + call.host() + call.path());
            try {
                Route route = find(call.host(), call.path());
                if (down) {
                    call.send(503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                } else if (route == null) {
                    call.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    route.handle(call);
                }
            } catch (Exception e) {
                e.printStackTrace();
                call.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        app = new AppApi(this);
        push = new PushApi(this);
        blog = new BlogApi(this);
        emoji = new EmojiApi(this);
        rpc = new RpcApi(this);
        imgLy = new ImgLyApi(this);
        twitter = new TwitterApi(this);
        bitly = new BitlyApi(this);
    }

    /** Starts the server with the seed file at the given path. */
    @SuppressWarnings("unchecked")
    public static StubServer start(String seedPath) throws IOException {
        String json = new String(Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8);
        StubServer stub = new StubServer((Map<String, Object>) JSON.decode(json));
        stub.server.start();
        return stub;
    }

    public static StubServer start() throws IOException {
        return start(DEFAULT_SEED);
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The route of the path, or of its longest registered prefix that ends with "/". */
    private Route find(String host, String path) {
        Route route = routes.get(host + path);
        for (int slash = path.lastIndexOf('/'); route == null && slash >= 0; slash = path.lastIndexOf('/', slash - 1)) {
            route = routes.get(host + path.substring(0, slash + 1));
        }
        return route;
    }

    /**
     * Answers a host's path (no query) with the route; a path ending with "/" answers all below it.
     * Gives the route that it replaces, or null.
     */
    public Route route(String host, String path, Route route) {
        return routes.put(host + path, route);
    }

    /** While down, every request is answered 503, as a failing server would. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The signed-in user of the request's session cookie, or null. */
    public Map<String, Object> sessionUser(Call call) {
        String session = call.cookie(SESSION_COOKIE);
        String userId = session == null ? null : sessions.get(session);
        return userId == null ? null : users.get(userId);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? args[0] : DEFAULT_SEED);
        System.out.println("stand-in server on 127.0.0.1:80, seeded from " + (args.length > 0 ? args[0] : DEFAULT_SEED));
    }
}
