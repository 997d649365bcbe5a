/*
 * Part of the stand-in server (see StubServer): the OAuth server under http://melvoza.jp/oauth/.
 * A plain stand-in for sign-in: any seed user with its password logs in. The authorize page is a
 * login form; a right password starts a session (cookie N for melvoza.jp; a live session skips the
 * form) and redirects to the client's redirect_uri with a one-time code, which the token endpoint
 * exchanges for an access and a refresh token. The profile endpoint names the token's user; logout
 * ends the session.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OAuthApi {

    public static final String HOST = "melvoza.jp";
    public static final String BASE = "/oauth/";
    /** Seconds an access token lives. */
    public static final long EXPIRES_IN = 3600;

    /** An issued code or token: whose it is, for which client, and (tokens) until when. */
    public static final class Grant {
        public final String userId;
        public final String clientId;
        public final String redirectUri;
        public volatile long expiresAt;

        Grant(String userId, String clientId, String redirectUri, long expiresAt) {
            this.userId = userId;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.expiresAt = expiresAt;
        }
    }

    private final StubServer stub;

    /** Codes not yet exchanged. */
    public final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
    /** Live access tokens. */
    public final Map<String, Grant> accessTokens = new ConcurrentHashMap<String, Grant>();
    /** Live refresh tokens. */
    public final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();

    OAuthApi(StubServer stub) {
        this.stub = stub;
        stub.route(HOST, BASE + "authorize", this::authorize);
        stub.route(HOST, BASE + "static/connect_authorize_success.html",
                call -> call.html(200, "<html><body>ok</body></html>"));
        stub.route(HOST, BASE + "token", this::token);
        stub.route(HOST, BASE + "profile", this::profile);
        stub.route(HOST, BASE + "logout", this::logout);
    }

    /** The user id of the request's "Authorization: OAuth token" while the token lives, or null. */
    public String userOf(Call call) {
        String header = call.header("Authorization");
        Grant grant = header == null || !header.startsWith("OAuth ") ? null : accessTokens.get(header.substring(6));
        return grant == null || grant.expiresAt < System.currentTimeMillis() ? null : grant.userId;
    }

    private void authorize(Call call) throws Exception {
        Map<String, String> p = call.params();
        String session = call.cookie(StubServer.SESSION_COOKIE);
        String userId = session == null ? null : stub.sessions.get(session);
        if (userId == null && !"POST".equals(call.method())) {
            call.html(200, form(p, ""));
            return;
        }
        if (userId == null) {
            Map<String, Object> user = stub.users.get(String.valueOf(p.get("id")));
            if (user == null || !user.get("password").equals(p.get("password"))) {
                call.html(200, form(p, "<p class=\"error\">IDかパスワードが違います</p>"));
                return;
            }
            userId = (String) user.get("id");
            session = UUID.randomUUID().toString();
            stub.sessions.put(session, userId);
            call.setHeader("Set-Cookie", StubServer.SESSION_COOKIE + "=" + session + "; Domain=" + HOST + "; Path=/");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(userId, p.get("client_id"), p.get("redirect_uri"), 0));
        // Only the code is sent back, and a state parameter from the client is dropped here. RFC
        // 6749 has the server return state unchanged.
        call.redirect(p.get("redirect_uri") + "?code=" + code);
    }

    private static String form(Map<String, String> p, String error) {
        StringBuilder page = new StringBuilder("<html><body>").append(error)
                .append("<form method=\"post\" action=\"").append(BASE).append("authorize\">");
        for (String name : new String[] {"client_id", "scope", "redirect_uri"}) {
            page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(p.get(name) == null ? "" : p.get(name).replace("&", "&amp;").replace("\"", "&quot;"))
                    .append("\">");
        }
        return page.append("<input name=\"id\"><input type=\"password\" name=\"password\">")
                .append("<input type=\"submit\" value=\"ログイン\"></form></body></html>").toString();
    }

    private void token(Call call) throws Exception {
        Map<String, String> p = call.params();
        Grant grant;
        if ("authorization_code".equals(p.get("grant_type"))) {
            grant = codes.remove(String.valueOf(p.get("code")));
            if (grant != null && !Objects.equals(grant.redirectUri, p.get("redirect_uri"))) {
                grant = null;
            }
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            grant = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
            accessTokens.values().remove(grant);
        } else {
            grant = null;
        }
        if (grant == null || !Objects.equals(grant.clientId, p.get("client_id"))) {
            // A refused grant answers 401 with invalid_grant here. RFC 6749 gives invalid_grant a
            // 400 and keeps 401 for failed client authentication.
            call.json(401, Map.of("error", "invalid_grant"));
            return;
        }
        Grant issued = new Grant(grant.userId, grant.clientId, null,
                System.currentTimeMillis() + EXPIRES_IN * 1000);
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, issued);
        refreshTokens.put(refreshToken, issued);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("access_token", accessToken);
        answer.put("refresh_token", refreshToken);
        answer.put("expires_in", EXPIRES_IN);
        call.json(answer);
    }

    private void profile(Call call) throws Exception {
        String userId = userOf(call);
        if (userId == null) {
            call.json(401, Map.of("error", "unauthorized"));
            return;
        }
        call.json(Map.of("melvozaId", userId));
    }

    private void logout(Call call) throws Exception {
        String session = call.cookie(StubServer.SESSION_COOKIE);
        if (session != null) {
            stub.sessions.remove(session);
        }
        call.setHeader("Set-Cookie", StubServer.SESSION_COOKIE + "=; Max-Age=0; Domain=" + HOST + "; Path=/");
        call.html(200, "<html><body>logged out</body></html>");
    }
}
