/*
 * Part of the stand-in server (see StubServer): Twitter's OAuth 1.0a and status update on
 * api.twitter.com, as twitter4j calls them (twitter4j.properties in src/test/resources points it
 * at http://api.twitter.com). A plain stand-in for sign-in: any seed user with its password
 * authorizes. request_token issues a request token for the Authorization header's callback; the
 * authorize page is a login form that redirects to the callback with oauth_token and
 * oauth_verifier (or shows the PIN when there is no callback); access_token exchanges the
 * authorized request token and its verifier for an access token; statuses/update.json stores the
 * tweet of the access token's user (error 187 for a repeat of the user's last tweet);
 * account/verify_credentials.json answers the access token's user. Signatures are not checked.
 */
package stubserver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterApi {

    public static final String HOST = "api.twitter.com";

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** An issued token: its secret, and whose it is once authorized. */
    public static final class Token {
        public final String secret = UUID.randomUUID().toString();
        public final String callback;
        public volatile String userId;
        public volatile String verifier;

        public Token(String callback, String userId) {
            this.callback = callback;
            this.userId = userId;
        }
    }

    /** A tweet: its id, its user's id and its text. */
    public static final class Tweet {
        public final long id;
        public final String userId;
        public final String text;

        Tweet(long id, String userId, String text) {
            this.id = id;
            this.userId = userId;
            this.text = text;
        }
    }

    private final StubServer stub;

    /** Request tokens not yet exchanged. */
    public final Map<String, Token> requestTokens = new ConcurrentHashMap<String, Token>();
    /** Live access tokens. */
    public final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();
    /** Tweets, oldest first. */
    public final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<Tweet>());

    TwitterApi(StubServer stub) {
        this.stub = stub;
        stub.route(HOST, "/oauth/request_token", this::requestToken);
        stub.route(HOST, "/oauth/authorize", this::authorize);
        stub.route(HOST, "/oauth/access_token", this::accessToken);
        stub.route(HOST, "/1.1/statuses/update.json", this::update);
        stub.route(HOST, "/1.1/account/verify_credentials.json", this::verifyCredentials);
    }

    /** The request's OAuth parameters: those of its body or query and its "Authorization: OAuth ..." header. */
    private static Map<String, String> oauth(Call call) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> param : call.params().entrySet()) {
            if (param.getKey().startsWith("oauth_")) {
                params.put(param.getKey(), param.getValue());
            }
        }
        String header = call.header("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void form(Call call, int status, String body) throws Exception {
        call.send(status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(Call call, int status, int code, String message) throws Exception {
        call.json(status, Map.of("errors", List.of(Map.of("code", code, "message", message))));
    }

    private void requestToken(Call call) throws Exception {
        Map<String, String> p = oauth(call);
        if (p.get("oauth_consumer_key") == null || p.get("oauth_signature") == null) {
            error(call, 401, 32, "Could not authenticate you.");
            return;
        }
        String token = UUID.randomUUID().toString();
        Token issued = new Token(p.get("oauth_callback"), null);
        requestTokens.put(token, issued);
        form(call, 200, "oauth_token=" + token + "&oauth_token_secret=" + issued.secret + "&oauth_callback_confirmed=true");
    }

    private void authorize(Call call) throws Exception {
        String token = String.valueOf(call.param("oauth_token"));
        Token request = requestTokens.get(token);
        if (request == null) {
            call.html(401, "<html><body>Invalid request token.</body></html>");
            return;
        }
        if (!"POST".equals(call.method())) {
            call.html(200, page(token, ""));
            return;
        }
        Map<String, Object> user = stub.users.get(String.valueOf(call.param("id")));
        if (user == null || !user.get("password").equals(call.param("password"))) {
            call.html(200, page(token, "<p class=\"error\">IDかパスワードが違います</p>"));
            return;
        }
        request.userId = (String) user.get("id");
        request.verifier = UUID.randomUUID().toString();
        if (request.callback == null || "oob".equals(request.callback)) {
            call.html(200, "<html><body>PIN: <code>" + request.verifier + "</code></body></html>");
        } else {
            call.redirect(request.callback + (request.callback.contains("?") ? "&" : "?") + "oauth_token=" + token
                    + "&oauth_verifier=" + request.verifier);
        }
    }

    private static String page(String token, String error) {
        return "<html><body>" + error + "<form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                + "<input name=\"id\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"連携アプリを認証\"></form></body></html>";
    }

    private void accessToken(Call call) throws Exception {
        Map<String, String> p = oauth(call);
        Token request = requestTokens.get(String.valueOf(p.get("oauth_token")));
        if (request == null || request.verifier == null || !request.verifier.equals(p.get("oauth_verifier"))) {
            error(call, 401, 89, "Invalid or expired token");
            return;
        }
        requestTokens.values().remove(request);
        String token = Math.abs(request.userId.hashCode()) + "-" + UUID.randomUUID();
        Token access = new Token(null, request.userId);
        accessTokens.put(token, access);
        form(call, 200, "oauth_token=" + token + "&oauth_token_secret=" + access.secret
                + "&user_id=" + Math.abs(request.userId.hashCode()) + "&screen_name=" + URLEncoder.encode(request.userId, "UTF-8"));
    }

    private void update(Call call) throws Exception {
        Token access = accessTokens.get(String.valueOf(oauth(call).get("oauth_token")));
        if (access == null) {
            error(call, 401, 89, "Invalid or expired token");
            return;
        }
        String status = call.param("status");
        if (status == null || status.isEmpty()) {
            error(call, 403, 170, "Missing required parameter: status.");
            return;
        }
        Tweet tweet;
        synchronized (tweets) {
            for (int i = tweets.size() - 1; i >= 0; i--) {
                if (tweets.get(i).userId.equals(access.userId)) {
                    if (tweets.get(i).text.equals(status)) {
                        error(call, 403, 187, "Status is a duplicate.");
                        return;
                    }
                    break;
                }
            }
            // Ids here count 1, 2, 3 in posting order. Twitter's ids are large 64-bit numbers.
            tweet = new Tweet(tweets.size() + 1, access.userId, status);
            tweets.add(tweet);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("id", tweet.id);
        answer.put("id_str", String.valueOf(tweet.id));
        answer.put("text", tweet.text);
        answer.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date()));
        answer.put("user", user(access.userId));
        call.json(answer);
    }

    private void verifyCredentials(Call call) throws Exception {
        Token access = accessTokens.get(String.valueOf(oauth(call).get("oauth_token")));
        if (access == null) {
            error(call, 401, 89, "Invalid or expired token");
            return;
        }
        call.json(user(access.userId));
    }

    /** A seed user as Twitter shows it: its id, screen name (the user id) and name. */
    private Map<String, Object> user(String userId) {
        // Twitter's user object has many more fields than the id, screen_name and name given here.
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("id", Math.abs(userId.hashCode()));
        user.put("screen_name", userId);
        user.put("name", stub.users.get(userId).get("nickName"));
        return user;
    }
}
