/*
 * Stand-in for an OAuth provider (such as Dropbox or Twitter) that the plug-in authorizes
 * against; no such provider can be reached here. This is a small HTTP server on this machine
 * (JDK HttpServer, bound to the loopback address) that does the provider's part of OAuth 2.0
 * (RFC 6749, authorization code grant with refresh tokens, optional PKCE) and of OAuth 1.0a
 * (RFC 5849, HMAC-SHA1 or PLAINTEXT signatures) for real: every code, token, secret and
 * verifier is random and checked when it comes back. The authorization endpoints approve at
 * once, as a user who clicks "Allow".
 */
package ws.alnodex.stubs.oauth;

import com.github.scribejava.core.extractors.BaseStringExtractorImpl;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.services.HMACSha1SignatureService;
import com.github.scribejava.core.services.PlaintextSignatureService;
import com.github.scribejava.core.services.SignatureService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OAuth provider stand-in.
 *
 * <p>Endpoints (relative to {@link #getBaseUrl()}):
 * <ul>
 * <li>{@code GET  /oauth2/authorize} ({@code response_type=code, client_id, redirect_uri, scope,
 * state}, optional {@code code_challenge}, {@code code_challenge_method}): 302 to
 * {@code redirect_uri} with {@code code} and {@code state}.</li>
 * <li>{@code POST /oauth2/token}: {@code grant_type=authorization_code} or {@code refresh_token};
 * client credentials as HTTP Basic (what scribejava sends by default) or as
 * {@code client_id}/{@code client_secret} form fields.</li>
 * <li>{@code GET  /oauth2/userinfo}: a protected resource, {@code Authorization: Bearer <token>}.</li>
 * <li>{@code POST /oauth1/request_token}, {@code GET /oauth1/authorize?oauth_token=},
 * {@code POST /oauth1/access_token}, and {@code GET /oauth1/verify} (a protected resource signed
 * with the access token).</li>
 * </ul>
 *
 * <p>Typical use in a test:
 * <pre>
 * try (OAuthProviderServer provider = OAuthProviderServer.start(0)) {
 *     provider.registerClient("id", "secret");
 *     provider.useAsProvider(); // sets -Dalnodex.oauth.provider to this server
 *     ...
 * }
 * </pre>
 * From a shell: {@code java -cp ... ws.alnodex.stubs.oauth.OAuthProviderServer PORT ID:SECRET...}
 */
public final class OAuthProviderServer implements AutoCloseable {

    /** System property holding the provider's base URL, read by {@link StandInApi20} and {@link StandInApi10a}. */
    public static final String BASE_URL_PROPERTY = "alnodex.oauth.provider";

    /** Base URL used when {@link #BASE_URL_PROPERTY} is not set. */
    public static final String DEFAULT_BASE_URL = "http://localhost:8910";

    /** Port used by {@link #DEFAULT_BASE_URL}. */
    public static final int DEFAULT_PORT = 8910;

    /** Lifetime of access tokens unless changed with {@link #setAccessTokenLifetime(int)}. */
    public static final int DEFAULT_ACCESS_TOKEN_LIFETIME_SECONDS = 3600;

    private static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000L;

    private static final long REQUEST_TOKEN_LIFETIME_MILLIS = 10 * 60 * 1000L;

    /** Allowed clock difference for OAuth 1.0a timestamps, in seconds. */
    private static final long TIMESTAMP_WINDOW_SECONDS = 300;

    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * The provider's base URL for the API classes: the system property {@value #BASE_URL_PROPERTY}
     * or {@value #DEFAULT_BASE_URL}, without a trailing slash. Read on every call, so a test may
     * set the property after the API singletons were created.
     *
     * @return the base URL
     */
    public static String baseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (url == null || url.isBlank()) {
            url = DEFAULT_BASE_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    // ---------------------------------------------------------------- state

    private static final class AuthorizationCode {
        final String clientId;
        final String redirectUri;
        final String scope;
        final String codeChallenge;
        final String codeChallengeMethod;
        final long expiresAt;

        AuthorizationCode(String clientId, String redirectUri, String scope, String codeChallenge,
            String codeChallengeMethod, long expiresAt) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.scope = scope;
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = codeChallengeMethod;
            this.expiresAt = expiresAt;
        }
    }

    private static final class AccessGrant {
        final String clientId;
        final String scope;
        final long expiresAt;

        AccessGrant(String clientId, String scope, long expiresAt) {
            this.clientId = clientId;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    private static final class RefreshGrant {
        final String clientId;
        final String scope;

        RefreshGrant(String clientId, String scope) {
            this.clientId = clientId;
            this.scope = scope;
        }
    }

    private static final class RequestToken {
        final String consumerKey;
        final String secret;
        final String callback;
        final String scope;
        final long expiresAt;
        volatile String verifier;

        RequestToken(String consumerKey, String secret, String callback, String scope, long expiresAt) {
            this.consumerKey = consumerKey;
            this.secret = secret;
            this.callback = callback;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    private static final class AccessToken1 {
        final String consumerKey;
        final String secret;
        final String scope;

        AccessToken1(String consumerKey, String secret, String scope) {
            this.consumerKey = consumerKey;
            this.secret = secret;
            this.scope = scope;
        }
    }

    private final HttpServer server;

    private final ExecutorService executor;

    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> clients = new ConcurrentHashMap<>();

    private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();

    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    private final Map<String, AccessGrant> accessTokens = new ConcurrentHashMap<>();

    private final Map<String, RefreshGrant> refreshTokens = new ConcurrentHashMap<>();

    private final Map<String, RequestToken> requestTokens = new ConcurrentHashMap<>();

    private final Map<String, AccessToken1> accessTokens1 = new ConcurrentHashMap<>();

    /** Nonce key (consumer, token, timestamp, nonce) to timestamp, for replay detection. */
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();

    private volatile int accessTokenLifetimeSeconds = DEFAULT_ACCESS_TOKEN_LIFETIME_SECONDS;

    private volatile PrintStream log;

    private OAuthProviderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AtomicInteger threads = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "oauth-provider-stand-in-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        context("/", this::home);
        context("/oauth2/authorize", this::oauth2Authorize);
        context("/oauth2/token", this::oauth2Token);
        context("/oauth2/userinfo", this::oauth2UserInfo);
        context("/oauth1/request_token", this::oauth1RequestToken);
        context("/oauth1/authorize", this::oauth1Authorize);
        context("/oauth1/access_token", this::oauth1AccessToken);
        context("/oauth1/verify", this::oauth1Verify);
    }

    /**
     * Starts a provider on the loopback address.
     *
     * @param port the port, or 0 for a free one (see {@link #getPort()})
     * @return the running server
     * @throws IOException if the port cannot be bound
     */
    public static OAuthProviderServer start(int port) throws IOException {
        OAuthProviderServer provider = new OAuthProviderServer(port);
        provider.server.start();
        return provider;
    }

    /** @return the port the server listens on */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return {@code http://localhost:<port>} */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    /**
     * Sets the system property {@value #BASE_URL_PROPERTY} to {@link #getBaseUrl()}, so that
     * {@link StandInApi20} and {@link StandInApi10a} talk to this server.
     *
     * @return this
     */
    public OAuthProviderServer useAsProvider() {
        System.setProperty(BASE_URL_PROPERTY, getBaseUrl());
        return this;
    }

    /**
     * Registers (or re-registers with a new secret) a client: an OAuth 2.0 client id and secret,
     * which is also an OAuth 1.0a consumer key and secret.
     *
     * @param id the client id / consumer key
     * @param secret the client secret / consumer secret
     */
    public void registerClient(String id, String secret) {
        if (id == null || id.isEmpty() || secret == null) {
            throw new IllegalArgumentException("client id must be non-empty and secret non-null");
        }
        clients.put(id, secret);
    }

    /**
     * Sets the lifetime ({@code expires_in}) of OAuth 2.0 access tokens issued from now on.
     *
     * @param seconds the lifetime in seconds, at least 1
     */
    public void setAccessTokenLifetime(int seconds) {
        if (seconds < 1) {
            throw new IllegalArgumentException("lifetime must be positive");
        }
        accessTokenLifetimeSeconds = seconds;
    }

    /**
     * Logs one line per request ({@code METHOD path -> status}) to the given stream.
     *
     * @param out the stream, or null for no log
     */
    public void setLog(PrintStream out) {
        log = out;
    }

    /**
     * Whether an OAuth 2.0 access token was issued here and has not expired.
     *
     * @param accessToken the token
     * @return true if valid
     */
    public boolean isAccessTokenValid(String accessToken) {
        AccessGrant grant = accessToken == null ? null : accessTokens.get(accessToken);
        return grant != null && grant.expiresAt > System.currentTimeMillis();
    }

    /** Stops the server at once. */
    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Runs the provider from a shell until it is killed.
     *
     * @param args {@code PORT ID:SECRET [ID:SECRET ...]}
     * @throws IOException if the port cannot be bound
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: java " + OAuthProviderServer.class.getName() + " PORT ID:SECRET [ID:SECRET ...]");
            System.err.println("  PORT 0 picks a free port; point the plug-in at it with -D" + BASE_URL_PROPERTY
                + "=http://localhost:PORT (default " + DEFAULT_BASE_URL + ")");
            System.exit(2);
        }
        int port;
        try {
            port = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("not a port: " + args[0]);
            System.exit(2);
            return;
        }
        List<String[]> pairs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon <= 0) {
                System.err.println("expected ID:SECRET, got: " + args[i]);
                System.exit(2);
            }
            pairs.add(new String[] {args[i].substring(0, colon), args[i].substring(colon + 1)});
        }
        OAuthProviderServer provider = start(port);
        for (String[] pair : pairs) {
            provider.registerClient(pair[0], pair[1]);
        }
        provider.setLog(System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(provider::close));
        System.out.println("OAuth provider stand-in listening on " + provider.getBaseUrl() + " with "
            + pairs.size() + " client(s)");
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- plumbing

    @FunctionalInterface
    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void context(String path, Handler handler) {
        HttpHandler h = exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                try {
                    sendJson(exchange, 500, "{\"error\":\"server_error\",\"error_description\":"
                        + json(String.valueOf(e)) + "}");
                } catch (IOException | RuntimeException ignored) {
                    // the response may already have been started
                }
            } finally {
                PrintStream out = log;
                if (out != null) {
                    out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " -> "
                        + exchange.getResponseCode());
                    out.flush();
                }
                exchange.close();
            }
        };
        server.createContext(path, h);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Pragma", "no-cache");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json;charset=UTF-8", json);
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain;charset=UTF-8", text + "\n");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(302, -1);
    }

    private static boolean allowMethods(HttpExchange exchange, String... methods) throws IOException {
        String method = exchange.getRequestMethod();
        for (String m : methods) {
            if (m.equals(method)) {
                return true;
            }
        }
        exchange.getResponseHeaders().set("Allow", String.join(", ", methods));
        sendJson(exchange, 405, "{\"error\":\"invalid_request\",\"error_description\":\"method not allowed\"}");
        return false;
    }

    /** Decodes an {@code application/x-www-form-urlencoded} string, keeping repeated names. */
    private static List<String[]> parseForm(String raw) {
        List<String[]> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            out.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8),
                URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
        return out;
    }

    /** Form parameters as a map; a repeated name maps to null (RFC 6749 forbids repeats). */
    private static Map<String, String> single(List<String[]> params) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] p : params) {
            if (map.containsKey(p[0])) {
                map.put(p[0], null);
            } else {
                map.put(p[0], p[1]);
            }
        }
        return map;
    }

    private static List<String[]> readFormBody(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith(FORM)) {
            return new ArrayList<>();
        }
        return parseForm(new String(body, StandardCharsets.US_ASCII));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int)c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private boolean clientSecretMatches(String id, String secret) {
        String expected = id == null ? null : clients.get(id);
        return expected != null && constantTimeEquals(expected, secret);
    }

    private static String appendQuery(String uri, String query) {
        int hash = uri.indexOf('#');
        String base = hash < 0 ? uri : uri.substring(0, hash);
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    private static boolean isAbsoluteHttpUri(String s) {
        try {
            URI u = new URI(s);
            String scheme = u.getScheme();
            return u.isAbsolute() && u.getHost() != null && u.getFragment() == null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
        } catch (Exception e) {
            return false;
        }
    }

    private void home(HttpExchange exchange) throws IOException {
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            sendText(exchange, 404, "not found");
            return;
        }
        send(exchange, 200, "text/html;charset=UTF-8", "<!DOCTYPE html><html><head><title>Stand-in OAuth provider"
            + "</title></head><body><h1>Stand-in OAuth provider</h1><p>OAuth 2.0: /oauth2/authorize, /oauth2/token. "
            + "OAuth 1.0a: /oauth1/request_token, /oauth1/authorize, /oauth1/access_token.</p></body></html>\n");
    }

    // ---------------------------------------------------------------- OAuth 2.0

    private static String oauth2Error(String error, String description) {
        return "{\"error\":" + json(error) + ",\"error_description\":" + json(description) + "}";
    }

    private void oauth2Authorize(HttpExchange exchange) throws IOException {
        if (!allowMethods(exchange, "GET")) {
            return;
        }
        Map<String, String> q = single(parseForm(exchange.getRequestURI().getRawQuery()));
        String clientId = q.get("client_id");
        String redirectUri = q.get("redirect_uri");
        // Errors about the client or the redirect URI must not redirect (RFC 6749, 4.1.2.1).
        if (clientId == null || !clients.containsKey(clientId)) {
            sendJson(exchange, 400, oauth2Error("invalid_request", "unknown or missing client_id"));
            return;
        }
        if (redirectUri == null || !isAbsoluteHttpUri(redirectUri)) {
            sendJson(exchange, 400, oauth2Error("invalid_request",
                "redirect_uri missing, repeated or not an absolute http(s) URI without fragment"));
            return;
        }
        String state = q.get("state");
        String stateSuffix = state == null ? "" : "&state=" + enc(state);
        for (String name : new String[] {"response_type", "scope", "state", "code_challenge",
            "code_challenge_method"}) {
            if (q.containsKey(name) && q.get(name) == null) {
                redirect(exchange, appendQuery(redirectUri, "error=invalid_request&error_description="
                    + enc("repeated parameter " + name) + stateSuffix));
                return;
            }
        }
        if (!"code".equals(q.get("response_type"))) {
            redirect(exchange, appendQuery(redirectUri, "error=unsupported_response_type" + stateSuffix));
            return;
        }
        String challenge = q.get("code_challenge");
        String method = q.get("code_challenge_method");
        if (challenge == null && method != null
            || challenge != null && method != null && !method.equals("plain") && !method.equals("S256")) {
            redirect(exchange, appendQuery(redirectUri, "error=invalid_request&error_description="
                + enc("bad code_challenge / code_challenge_method") + stateSuffix));
            return;
        }
        if (challenge != null && method == null) {
            method = "plain";
        }
        String scope = q.get("scope");
        String code = newToken();
        codes.put(code, new AuthorizationCode(clientId, redirectUri, scope, challenge, method,
            System.currentTimeMillis() + CODE_LIFETIME_MILLIS));
        redirect(exchange, appendQuery(redirectUri, "code=" + enc(code) + stateSuffix));
    }

    private void oauth2Token(HttpExchange exchange) throws IOException {
        if (!allowMethods(exchange, "POST")) {
            return;
        }
        Map<String, String> form = single(readFormBody(exchange));

        // Client authentication: HTTP Basic (scribejava's default, which does not form-encode the
        // id and secret before base64) or client_id/client_secret in the body.
        String basicId = null;
        String basicSecret = null;
        boolean usedBasic = false;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            usedBasic = true;
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                decoded = "";
            }
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                unauthorizedClient(exchange, true, "malformed Basic credentials");
                return;
            }
            basicId = decoded.substring(0, colon);
            basicSecret = decoded.substring(colon + 1);
        }
        String formId = form.get("client_id");
        String formSecret = form.get("client_secret");
        if (form.containsKey("client_id") && formId == null || form.containsKey("client_secret") && formSecret == null) {
            sendJson(exchange, 400, oauth2Error("invalid_request", "repeated client credentials"));
            return;
        }
        String clientId;
        if (usedBasic) {
            if (formSecret != null) {
                sendJson(exchange, 400, oauth2Error("invalid_request", "more than one client authentication method"));
                return;
            }
            String id = basicId;
            String secret = basicSecret;
            if (!clientSecretMatches(id, secret)) {
                // RFC 6749 2.3.1 form-encodes id and secret before base64; accept that too.
                id = URLDecoder.decode(basicId, StandardCharsets.UTF_8);
                secret = URLDecoder.decode(basicSecret, StandardCharsets.UTF_8);
                if (!clientSecretMatches(id, secret)) {
                    unauthorizedClient(exchange, true, "unknown client or wrong secret");
                    return;
                }
            }
            if (formId != null && !formId.equals(id)) {
                sendJson(exchange, 400, oauth2Error("invalid_request", "client_id does not match the credentials"));
                return;
            }
            clientId = id;
        } else {
            if (formId == null || formSecret == null) {
                unauthorizedClient(exchange, false, "client authentication missing");
                return;
            }
            if (!clientSecretMatches(formId, formSecret)) {
                unauthorizedClient(exchange, false, "unknown client or wrong secret");
                return;
            }
            clientId = formId;
        }

        String grantType = form.get("grant_type");
        if ("authorization_code".equals(grantType)) {
            authorizationCodeGrant(exchange, form, clientId);
        } else if ("refresh_token".equals(grantType)) {
            refreshTokenGrant(exchange, form, clientId);
        } else if (grantType == null) {
            sendJson(exchange, 400, oauth2Error("invalid_request", "grant_type missing or repeated"));
        } else {
            sendJson(exchange, 400, oauth2Error("unsupported_grant_type", grantType));
        }
    }

    private void unauthorizedClient(HttpExchange exchange, boolean basic, String description) throws IOException {
        if (basic) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"oauth-provider-stand-in\"");
        }
        sendJson(exchange, 401, oauth2Error("invalid_client", description));
    }

    private void authorizationCodeGrant(HttpExchange exchange, Map<String, String> form, String clientId)
        throws IOException {
        String code = form.get("code");
        if (code == null) {
            sendJson(exchange, 400, oauth2Error("invalid_request", "code missing or repeated"));
            return;
        }
        AuthorizationCode grant = codes.get(code);
        if (grant == null) {
            sendJson(exchange, 400, oauth2Error("invalid_grant",
                usedCodes.contains(code) ? "authorization code already used" : "unknown authorization code"));
            return;
        }
        if (!grant.clientId.equals(clientId)) {
            sendJson(exchange, 400, oauth2Error("invalid_grant", "authorization code was issued to another client"));
            return;
        }
        if (!grant.redirectUri.equals(form.get("redirect_uri"))) {
            sendJson(exchange, 400, oauth2Error("invalid_grant", "redirect_uri does not match the authorization request"));
            return;
        }
        if (grant.codeChallenge != null && !pkceMatches(grant, form.get("code_verifier"))) {
            sendJson(exchange, 400, oauth2Error("invalid_grant", "code_verifier does not match the code_challenge"));
            return;
        }
        // Single use: only the request that removes the code gets a token.
        if (!codes.remove(code, grant)) {
            sendJson(exchange, 400, oauth2Error("invalid_grant", "authorization code already used"));
            return;
        }
        usedCodes.add(code);
        if (grant.expiresAt < System.currentTimeMillis()) {
            sendJson(exchange, 400, oauth2Error("invalid_grant", "authorization code expired"));
            return;
        }
        String refreshToken = newToken();
        refreshTokens.put(refreshToken, new RefreshGrant(clientId, grant.scope));
        issueAccessToken(exchange, clientId, grant.scope, refreshToken);
    }

    private static boolean pkceMatches(AuthorizationCode grant, String verifier) {
        if (verifier == null) {
            return false;
        }
        String computed;
        if ("S256".equals(grant.codeChallengeMethod)) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
                computed = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        } else {
            computed = verifier;
        }
        return constantTimeEquals(computed, grant.codeChallenge);
    }

    private void refreshTokenGrant(HttpExchange exchange, Map<String, String> form, String clientId)
        throws IOException {
        String refreshToken = form.get("refresh_token");
        if (refreshToken == null) {
            sendJson(exchange, 400, oauth2Error("invalid_request", "refresh_token missing or repeated"));
            return;
        }
        RefreshGrant grant = refreshTokens.get(refreshToken);
        if (grant == null || !grant.clientId.equals(clientId)) {
            sendJson(exchange, 400, oauth2Error("invalid_grant", "unknown refresh token or issued to another client"));
            return;
        }
        String scope = grant.scope;
        String requested = form.get("scope");
        if (requested != null && !requested.isBlank()) {
            Set<String> granted = scopeSet(grant.scope);
            Set<String> asked = scopeSet(requested);
            if (!granted.containsAll(asked)) {
                sendJson(exchange, 400, oauth2Error("invalid_scope", "scope exceeds the one originally granted"));
                return;
            }
            scope = String.join(" ", asked);
        }
        issueAccessToken(exchange, clientId, scope, refreshToken);
    }

    private static Set<String> scopeSet(String scope) {
        Set<String> set = new LinkedHashSet<>();
        if (scope != null) {
            for (String s : scope.trim().split("[ ,]+")) {
                if (!s.isEmpty()) {
                    set.add(s);
                }
            }
        }
        return set;
    }

    private void issueAccessToken(HttpExchange exchange, String clientId, String scope, String refreshToken)
        throws IOException {
        int lifetime = accessTokenLifetimeSeconds;
        String accessToken = newToken();
        accessTokens.put(accessToken, new AccessGrant(clientId, scope, System.currentTimeMillis() + lifetime * 1000L));
        StringBuilder b = new StringBuilder("{");
        b.append("\"access_token\":").append(json(accessToken));
        b.append(",\"token_type\":\"Bearer\"");
        b.append(",\"expires_in\":").append(lifetime);
        b.append(",\"refresh_token\":").append(json(refreshToken));
        if (scope != null) {
            b.append(",\"scope\":").append(json(scope));
        }
        b.append('}');
        sendJson(exchange, 200, b.toString());
    }

    private void oauth2UserInfo(HttpExchange exchange) throws IOException {
        if (!allowMethods(exchange, "GET", "POST")) {
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = authorization.substring(7).trim();
        } else {
            token = single(parseForm(exchange.getRequestURI().getRawQuery())).get("access_token");
        }
        AccessGrant grant = token == null ? null : accessTokens.get(token);
        if (grant == null || grant.expiresAt <= System.currentTimeMillis()) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"oauth-provider-stand-in\""
                + (token == null ? "" : ", error=\"invalid_token\""));
            sendJson(exchange, 401, oauth2Error("invalid_token", token == null ? "no access token" : "unknown or expired access token"));
            return;
        }
        sendJson(exchange, 200, "{\"client_id\":" + json(grant.clientId) + ",\"scope\":" + json(grant.scope)
            + ",\"expires_in\":" + Math.max(0, (grant.expiresAt - System.currentTimeMillis()) / 1000) + "}");
    }

    // ---------------------------------------------------------------- OAuth 1.0a

    /** A refused OAuth 1.0a request, reported with the OAuth Problem Reporting parameters. */
    private static final class OAuth1Problem extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String problem;

        OAuth1Problem(int status, String problem, String advice) {
            super(advice);
            this.status = status;
            this.problem = problem;
        }
    }

    /** Looks up the token secret for the oauth_token of a request; null means the token is refused. */
    @FunctionalInterface
    private interface TokenSecrets {
        String secretFor(String consumerKey, String token);
    }

    private static final Pattern AUTH_PARAM = Pattern.compile("\\s*([^=\\s,]+)\\s*=\\s*\"([^\"]*)\"\\s*(?:,|$)");

    private static void sendProblem(HttpExchange exchange, OAuth1Problem p) throws IOException {
        if (p.status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "OAuth realm=\"oauth-provider-stand-in\"");
        }
        send(exchange, p.status, FORM, "oauth_problem=" + enc(p.problem) + "&oauth_problem_advice=" + enc(p.getMessage()));
    }

    private static String percentDecode(String s) {
        // RFC 5849 3.6 percent-encoding; '+' stays a plus sign.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * Checks an OAuth 1.0a signed request: required parameters, consumer, timestamp, nonce and the
     * signature recomputed with scribejava's base string extractor and signature services.
     *
     * @return the protocol parameters of the request (oauth_* and scope)
     */
    private Map<String, String> verifySigned(HttpExchange exchange, List<String[]> bodyParams, TokenSecrets secrets)
        throws OAuth1Problem {
        Map<String, String> protocol = new LinkedHashMap<>();
        List<String[]> headerParams = new ArrayList<>();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = AUTH_PARAM.matcher(authorization.substring(6));
            int end = 0;
            while (m.find() && m.start() == end) {
                end = m.end();
                String name = percentDecode(m.group(1));
                String value = percentDecode(m.group(2));
                if ("realm".equals(name)) {
                    continue;
                }
                headerParams.add(new String[] {name, value});
            }
            if (end != authorization.length() - 6) {
                throw new OAuth1Problem(400, "parameter_rejected", "malformed Authorization header");
            }
        }
        List<String[]> queryParams = parseForm(exchange.getRequestURI().getRawQuery());
        List<List<String[]>> sources = Arrays.asList(headerParams, queryParams, bodyParams);
        for (List<String[]> source : sources) {
            for (String[] p : source) {
                if (p[0].startsWith("oauth_") || (source == headerParams && "scope".equals(p[0]))) {
                    if (protocol.containsKey(p[0])) {
                        throw new OAuth1Problem(400, "parameter_rejected", "repeated parameter " + p[0]);
                    }
                    protocol.put(p[0], p[1]);
                }
            }
        }
        for (String required : new String[] {"oauth_consumer_key", "oauth_signature_method", "oauth_signature",
            "oauth_timestamp", "oauth_nonce"}) {
            if (protocol.get(required) == null) {
                throw new OAuth1Problem(400, "parameter_absent", "missing " + required);
            }
        }
        String version = protocol.get("oauth_version");
        if (version != null && !"1.0".equals(version)) {
            throw new OAuth1Problem(400, "version_rejected", "oauth_version must be 1.0");
        }
        String method = protocol.get("oauth_signature_method");
        SignatureService signatureService;
        if ("HMAC-SHA1".equals(method)) {
            signatureService = new HMACSha1SignatureService();
        } else if ("PLAINTEXT".equals(method)) {
            signatureService = new PlaintextSignatureService();
        } else {
            throw new OAuth1Problem(400, "signature_method_rejected", "supported: HMAC-SHA1, PLAINTEXT");
        }
        String consumerKey = protocol.get("oauth_consumer_key");
        String consumerSecret = clients.get(consumerKey);
        if (consumerSecret == null) {
            throw new OAuth1Problem(401, "consumer_key_unknown", "unknown consumer key");
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(protocol.get("oauth_timestamp"));
        } catch (NumberFormatException e) {
            throw new OAuth1Problem(400, "parameter_rejected", "oauth_timestamp is not a number");
        }
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - timestamp) > TIMESTAMP_WINDOW_SECONDS) {
            throw new OAuth1Problem(401, "timestamp_refused", "oauth_timestamp too far from " + now);
        }
        String token = protocol.get("oauth_token");
        String tokenSecret = "";
        if (token != null && !token.isEmpty()) {
            tokenSecret = secrets.secretFor(consumerKey, token);
            if (tokenSecret == null) {
                throw new OAuth1Problem(401, "token_rejected", "unknown, used or foreign oauth_token");
            }
        } else if (secrets.secretFor(consumerKey, null) == null) {
            throw new OAuth1Problem(401, "token_rejected", "oauth_token missing");
        }

        // Rebuild the request as the client saw it and let scribejava compute the base string.
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        String url = "http://" + host + exchange.getRequestURI().getRawPath();
        Verb verb;
        try {
            verb = Verb.valueOf(exchange.getRequestMethod());
        } catch (IllegalArgumentException e) {
            throw new OAuth1Problem(400, "parameter_rejected", "unsupported method");
        }
        OAuthRequest rebuilt = new OAuthRequest(verb, url);
        try {
            for (String[] p : queryParams) {
                if (!"oauth_signature".equals(p[0])) {
                    rebuilt.addQuerystringParameter(p[0], p[1]);
                }
            }
            for (String[] p : bodyParams) {
                if (!"oauth_signature".equals(p[0])) {
                    rebuilt.addBodyParameter(p[0], p[1]);
                }
            }
            for (String[] p : headerParams) {
                if (!"oauth_signature".equals(p[0])) {
                    rebuilt.addOAuthParameter(p[0], p[1]);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new OAuth1Problem(400, "parameter_rejected", e.getMessage());
        }
        String baseString = new BaseStringExtractorImpl().extract(rebuilt);
        String expected = signatureService.getSignature(baseString, consumerSecret, tokenSecret);
        if (!constantTimeEquals(expected, protocol.get("oauth_signature"))) {
            throw new OAuth1Problem(401, "signature_invalid", "signature does not match the base string "
                + baseString);
        }
        String nonceKey = consumerKey + '\n' + (token == null ? "" : token) + '\n' + timestamp + '\n'
            + protocol.get("oauth_nonce");
        if (nonces.putIfAbsent(nonceKey, timestamp) != null) {
            throw new OAuth1Problem(401, "nonce_used", "nonce already used");
        }
        nonces.values().removeIf(t -> t < now - 2 * TIMESTAMP_WINDOW_SECONDS);
        return protocol;
    }

    private void oauth1RequestToken(HttpExchange exchange) throws IOException {
        if (!allowMethods(exchange, "POST", "GET")) {
            return;
        }
        List<String[]> body = readFormBody(exchange);
        try {
            Map<String, String> p = verifySigned(exchange, body, (consumer, token) -> token == null ? "" : null);
            String callback = p.get("oauth_callback");
            if (callback == null) {
                throw new OAuth1Problem(400, "parameter_absent", "missing oauth_callback");
            }
            if (!"oob".equals(callback) && !isAbsoluteHttpUri(callback)) {
                throw new OAuth1Problem(400, "parameter_rejected", "oauth_callback must be oob or an absolute http(s) URI");
            }
            String token = newToken();
            String secret = newToken();
            requestTokens.put(token, new RequestToken(p.get("oauth_consumer_key"), secret, callback, p.get("scope"),
                System.currentTimeMillis() + REQUEST_TOKEN_LIFETIME_MILLIS));
            send(exchange, 200, FORM, "oauth_token=" + enc(token) + "&oauth_token_secret=" + enc(secret)
                + "&oauth_callback_confirmed=true");
        } catch (OAuth1Problem problem) {
            sendProblem(exchange, problem);
        }
    }

    private void oauth1Authorize(HttpExchange exchange) throws IOException {
        if (!allowMethods(exchange, "GET")) {
            return;
        }
        Map<String, String> q = single(parseForm(exchange.getRequestURI().getRawQuery()));
        String token = q.get("oauth_token");
        RequestToken rt = token == null ? null : requestTokens.get(token);
        if (rt == null || rt.expiresAt < System.currentTimeMillis()) {
            sendText(exchange, 400, "unknown, used or expired oauth_token");
            return;
        }
        String verifier = newToken();
        rt.verifier = verifier;
        if ("oob".equals(rt.callback)) {
            send(exchange, 200, "text/html;charset=UTF-8", "<!DOCTYPE html><html><body><p>Access granted. Verifier: "
                + "<code id=\"oauth_verifier\">" + verifier + "</code></p></body></html>\n");
            return;
        }
        redirect(exchange, appendQuery(rt.callback, "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier)));
    }

    private void oauth1AccessToken(HttpExchange exchange) throws IOException {
        if (!allowMethods(exchange, "POST", "GET")) {
            return;
        }
        List<String[]> body = readFormBody(exchange);
        try {
            Map<String, String> p = verifySigned(exchange, body, (consumer, token) -> {
                RequestToken rt = token == null ? null : requestTokens.get(token);
                return rt != null && rt.consumerKey.equals(consumer) ? rt.secret : null;
            });
            String token = p.get("oauth_token");
            RequestToken rt = requestTokens.get(token);
            if (rt == null) {
                throw new OAuth1Problem(401, "token_used", "request token already exchanged");
            }
            if (rt.expiresAt < System.currentTimeMillis()) {
                requestTokens.remove(token, rt);
                throw new OAuth1Problem(401, "token_expired", "request token expired");
            }
            String verifier = p.get("oauth_verifier");
            if (verifier == null) {
                throw new OAuth1Problem(400, "parameter_absent", "missing oauth_verifier");
            }
            if (rt.verifier == null) {
                throw new OAuth1Problem(401, "permission_unknown", "request token has not been authorized");
            }
            if (!constantTimeEquals(rt.verifier, verifier)) {
                throw new OAuth1Problem(401, "verifier_invalid", "oauth_verifier does not match");
            }
            if (!requestTokens.remove(token, rt)) {
                throw new OAuth1Problem(401, "token_used", "request token already exchanged");
            }
            String accessToken = newToken();
            String accessSecret = newToken();
            accessTokens1.put(accessToken, new AccessToken1(rt.consumerKey, accessSecret, rt.scope));
            send(exchange, 200, FORM, "oauth_token=" + enc(accessToken) + "&oauth_token_secret=" + enc(accessSecret));
        } catch (OAuth1Problem problem) {
            sendProblem(exchange, problem);
        }
    }

    private void oauth1Verify(HttpExchange exchange) throws IOException {
        if (!allowMethods(exchange, "GET", "POST")) {
            return;
        }
        List<String[]> body = "POST".equals(exchange.getRequestMethod()) ? readFormBody(exchange) : new ArrayList<>();
        try {
            Map<String, String> p = verifySigned(exchange, body, (consumer, token) -> {
                AccessToken1 at = token == null ? null : accessTokens1.get(token);
                return at != null && at.consumerKey.equals(consumer) ? at.secret : null;
            });
            AccessToken1 at = accessTokens1.get(p.get("oauth_token"));
            sendJson(exchange, 200, "{\"consumer_key\":" + json(at.consumerKey) + ",\"scope\":" + json(at.scope) + "}");
        } catch (OAuth1Problem problem) {
            sendProblem(exchange, problem);
        }
    }
}
