/*
 * Stand-in for the mobile backend server, which can't be had here: a small HTTP server on
 * 127.0.0.1 with the users, OAuth clients, backend id and app config of backend.json beside it.
 * Tests and the example start it themselves. Not part of the library jar.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves sign-in (HTTP Basic, OAuth grants, SSO page, token exchange), the current user, the app
 * config and custom APIs. Tokens are random, remembered with their owner and expiry, and checked.
 */
public final class BackendServer {

    /**
     * User profile changes made with PUT are kept only in the in-memory JSON read from
     * backend.json, so each start begins from that file again and a stop loses them along with
     * every issued token and refresh token.
     */
    private static final String PLATFORM = "/mobile/platform";
    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final HttpServer server;
    private final JSONObject data;
    private final JSONObject users;
    private final byte[] signingKey = new byte[32];
    private final SecureRandom random = new SecureRandom();
    /** access token -> owner (a user name, or "" for a client) and expiry */
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<String, Grant>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    private volatile long tokenLifetimeSeconds;

    private static final class Grant {
        final String owner;
        final long expiresAt;

        Grant(String owner, long expiresAt) {
            this.owner = owner;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private BackendServer(int port) throws IOException, JSONException {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        users = data.getJSONObject("users");
        tokenLifetimeSeconds = data.getLong("tokenLifetimeSeconds");
        random.nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with fresh data on 127.0.0.1 at the given port. */
    public static BackendServer start(int port) throws IOException, JSONException {
        return new BackendServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Lifetime of the tokens issued from now on, so that a test can see them expire. */
    public void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals(PLATFORM + "/users/login")) {
                String user = basicUser(exchange);
                send(exchange, 200, new JSONObject().put("username", user).toString(), "application/json");
            } else if (path.equals(PLATFORM + "/users/logout")) {
                basicUser(exchange);
                send(exchange, 204, "", "application/json");
            } else if (path.equals("/oauth2/v1/token")) {
                tokenGrant(exchange, form(body));
            } else if (path.equals(PLATFORM + "/users/~")) {
                currentUser(exchange, principal(exchange), method, body);
            } else if (path.startsWith(PLATFORM + "/users/") && method.equals("PUT")) {
                String name = principal(exchange);
                if (!path.substring(PLATFORM.length() + "/users/".length()).equals(name)) {
                    throw new Reply(403, "Only the signed-in user can be updated");
                }
                currentUser(exchange, name, method, body);
            } else if (path.equals(PLATFORM + "/appconfig/client")) {
                principal(exchange);
                send(exchange, 200, data.getJSONObject("appConfig").toString(), "application/json");
            } else if (path.startsWith("/mobile/custom/")) {
                String owner = principal(exchange);
                JSONObject echo = new JSONObject().put("method", method)
                        .put("api", path.substring("/mobile/custom/".length()))
                        .put("user", owner.isEmpty() ? JSONObject.NULL : owner);
                String text = new String(body, StandardCharsets.UTF_8);
                echo.put("body", text.isEmpty() ? JSONObject.NULL : new JSONObject(text));
                send(exchange, 200, echo.toString(), "application/json");
            } else if (path.equals("/idp/token")) {
                Map<String, String> form = form(body);
                checkPassword(form.get("username"), form.get("password"));
                send(exchange, 200, new JSONObject().put("token", signJwt(form.get("username"), form.get("aud"))).toString(),
                        "application/json");
            } else if (path.equals(PLATFORM + "/sso/exchange-token")) {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                String jwt = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
                JSONObject claims = verifyJwt(jwt);
                String aud = claims.optString("aud");
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PLATFORM + "/sso";
                if (!aud.equals(base) && !aud.equals(base + "/exchange-token")) {
                    throw new Reply(401, "The token is not meant for this endpoint");
                }
                send(exchange, 200, issue(claims.getString("sub"), false).toString(), "application/json");
            } else if (path.equals(PLATFORM + "/auth/token")) {
                Map<String, String> form = form(body);
                checkClient(exchange);
                if (!JWT_BEARER.equals(form.get("grant_type"))) {
                    throw new Reply(400, "Unsupported grant type");
                }
                send(exchange, 200, issue(verifyJwt(form.get("assertion")).getString("sub"), false).toString(), "application/json");
            } else if (path.equals(PLATFORM + "/sso/login")) {
                ssoLogin(exchange, method, body);
            } else {
                send(exchange, 404, new JSONObject().put("detail", "No resource at " + path).toString(), "application/json");
            }
        } catch (Reply reply) {
            if (reply.status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"mobile\"");
            }
            send(exchange, reply.status, "{\"detail\":" + JSONObject.quote(reply.getMessage()) + "}", "application/json");
        } catch (JSONException e) {
            send(exchange, 400, "{\"detail\":" + JSONObject.quote("Bad JSON: " + e.getMessage()) + "}", "application/json");
        }
    }

    private void tokenGrant(HttpExchange exchange, Map<String, String> form) throws Reply, JSONException, IOException {
        checkClient(exchange);
        String grant = String.valueOf(form.get("grant_type"));
        JSONObject token;
        if (grant.equals("password")) {
            checkPassword(form.get("username"), form.get("password"));
            token = issue(form.get("username"), true);
        } else if (grant.equals("client_credentials")) {
            token = issue("", false);
        } else if (grant.equals("refresh_token") && refreshTokens.containsKey(String.valueOf(form.get("refresh_token")))) {
            // The refresh grant hands back the same refresh token and no new one. Refresh tokens
            // here never expire and are never removed, so one can be used any number of times
            // while the server runs.
            token = issue(refreshTokens.get(form.get("refresh_token")), false).put("refresh_token", form.get("refresh_token"));
        } else {
            throw new Reply(400, "Invalid grant");
        }
        send(exchange, 200, token.toString(), "application/json");
    }

    /** Shows, or with PUT updates, the given caller's user; name is what principal gave. */
    private void currentUser(HttpExchange exchange, String name, String method, byte[] body) throws Reply, JSONException, IOException {
        if (name.isEmpty()) {
            throw new Reply(401, "A client token has no user");
        }
        JSONObject user = users.getJSONObject(name);
        if (method.equals("PUT")) {
            JSONObject change = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("username") && !key.equals("password")) {
                    user.put(key, change.get(key));
                }
            }
        }
        JSONObject profile = new JSONObject(user.toString()).put("username", name);
        profile.remove("password");
        send(exchange, 200, profile.toString(), "application/json");
    }

    private void ssoLogin(HttpExchange exchange, String method, byte[] body) throws Reply, IOException, JSONException {
        Map<String, String> params = method.equals("POST") ? form(body) : form(
                String.valueOf(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
        String clientId = params.get("client_id");
        String redirect = params.get("redirect_uri");
        if (clientId == null || !data.getJSONObject("clients").has(clientId) || redirect == null) {
            throw new Reply(400, "Unknown client or no redirect URI");
        }
        if (method.equals("GET")) {
            // The sign-in page is a bare form with no styling, consent step or second factor. Its
            // POST always answers 302 to the redirect URI, with either the token or an
            // access_denied error in the fragment.
            String page = "<html><body><form method=\"post\" action=\"" + PLATFORM + "/sso/login\">"
                    + "<input type=\"hidden\" name=\"client_id\" value=\"" + escape(clientId) + "\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Sign in</button></form></body></html>";
            send(exchange, 200, page, "text/html");
            return;
        }
        String fragment;
        try {
            checkPassword(params.get("username"), params.get("password"));
            JSONObject token = issue(params.get("username"), false);
            fragment = "access_token=" + token.getString("access_token") + "&token_type=Bearer&expires_in="
                    + token.getLong("expires_in");
        } catch (Reply refused) {
            fragment = "error=access_denied&error_description=" + URLEncoder.encode(refused.getMessage(), "UTF-8");
        }
        exchange.getResponseHeaders().set("Location", redirect + "#" + fragment);
        send(exchange, 302, "", "text/plain");
    }

    /** The user or client behind a valid Basic (with the backend id) or Bearer header; "" for a client. */
    private String principal(HttpExchange exchange) throws Reply {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            Grant grant = accessTokens.get(header.substring(7));
            if (grant == null || grant.expiresAt < System.currentTimeMillis()) {
                throw new Reply(401, "Invalid or expired token");
            }
            return grant.owner;
        }
        return basicUser(exchange);
    }

    private String basicUser(HttpExchange exchange) throws Reply {
        String[] credentials = basicCredentials(exchange);
        if (!data.optString("backendId").equals(exchange.getRequestHeaders().getFirst("Oracle-Mobile-Backend-Id"))) {
            throw new Reply(400, "Missing or unknown Oracle-Mobile-Backend-Id");
        }
        checkPassword(credentials[0], credentials[1]);
        return credentials[0];
    }

    private String[] basicCredentials(HttpExchange exchange) throws Reply {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            throw new Reply(401, "Authorization required");
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) {
            throw new Reply(401, "Malformed Basic credentials");
        }
        return new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private void checkClient(HttpExchange exchange) throws Reply {
        String[] client = basicCredentials(exchange);
        if (!client[1].equals(data.optJSONObject("clients").optString(client[0], null))) {
            throw new Reply(401, "Unknown client or wrong client secret");
        }
    }

    private void checkPassword(String user, String password) throws Reply {
        JSONObject entry = user == null ? null : users.optJSONObject(user);
        if (entry == null || !entry.optString("password").equals(password)) {
            throw new Reply(401, "Invalid user name or password");
        }
    }

    private JSONObject issue(String owner, boolean withRefreshToken) throws JSONException {
        String token = randomToken();
        accessTokens.put(token, new Grant(owner, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        JSONObject reply = new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", tokenLifetimeSeconds);
        if (withRefreshToken) {
            String refresh = randomToken();
            refreshTokens.put(refresh, owner);
            reply.put("refresh_token", refresh);
        }
        return reply;
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** An HS256 JWT from the stand-in identity provider, valid for ten minutes. */
    private String signJwt(String subject, String audience) throws JSONException {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = new JSONObject().put("iss", "stub-idp").put("sub", subject).put("aud", audience)
                .put("exp", System.currentTimeMillis() / 1000 + 600).toString();
        String unsigned = header + "." + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + encoder.encodeToString(hmac(unsigned));
    }

    /** The claims of one of this server's own unexpired JWTs. */
    private JSONObject verifyJwt(String jwt) throws Reply {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        try {
            if (parts.length == 3 && MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]),
                    Base64.getUrlDecoder().decode(parts[2]))) {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                if (claims.getLong("exp") * 1000 > System.currentTimeMillis()) {
                    return claims;
                }
            }
        } catch (IllegalArgumentException | JSONException e) {
            // falls through to the refusal
        }
        throw new Reply(401, "The token was not issued here or has expired");
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
