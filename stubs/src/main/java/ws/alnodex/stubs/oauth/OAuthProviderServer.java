/*
 * Stand-in for an OAuth provider (such as Dropbox or Twitter) that the plug-in authorizes
 * against; no such provider can be reached here. This is a small HTTP server on this machine
 * (JDK HttpServer, bound to the loopback address) that does the provider's part of OAuth 2.0
 * (RFC 6749, authorization code grant with refresh tokens) and of OAuth 1.0a (RFC 5849, HMAC-SHA1
 * signatures) for real: every code, token, secret and verifier is random and checked when it comes
 * back. The authorization endpoints approve at once, as a user who clicks "Allow".
 */
package ws.alnodex.stubs.oauth;

import com.github.scribejava.core.extractors.BaseStringExtractorImpl;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.services.HMACSha1SignatureService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Endpoints under /oauth2 (authorize, token) and /oauth1 (request_token, authorize, access_token). */
public final class OAuthProviderServer implements AutoCloseable {

	/** System property with the provider's base URL, read by {@link #baseUrl()}. */
	public static final String BASE_URL_PROPERTY = "alnodex.oauth.provider";

	/** Base URL used when {@link #BASE_URL_PROPERTY} is not set. */
	public static final String DEFAULT_BASE_URL = "http://localhost:8910";

	private static final String JSON = "application/json;charset=UTF-8", FORM = "application/x-www-form-urlencoded";

	private static final Pattern AUTH_PARAM = Pattern.compile("([\\w.%-]+)=\"([^\"]*)\"");

	private record Code(String client, String redirectUri, String scope) {}

	private record Grant(String client, String scope) {}

	private record RequestToken(String consumer, String secret, String callback, String verifier) {}

	/** A refused request, answered with status, content type and body. */
	private static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String type;

		Fail(int status, String type, String body) {
			super(body, null, false, false);
			this.status = status;
			this.type = type;
		}
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> clients = Collections.synchronizedMap(new HashMap<>());
	// Only touched on the server's single dispatcher thread.
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<String, Grant> refreshTokens = new HashMap<>();
	private final Map<String, RequestToken> requestTokens = new HashMap<>();

	/** @return the base URL for the API classes, read on every call */
	public static String baseUrl() {
		String url = System.getProperty(BASE_URL_PROPERTY);
		return (url == null || url.isBlank() ? DEFAULT_BASE_URL : url.trim()).replaceAll("/+$", "");
	}

	private OAuthProviderServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		route("/oauth2/authorize", this::authorize2);
		route("/oauth2/token", this::token2);
		route("/oauth1/request_token", this::requestToken1);
		route("/oauth1/authorize", this::authorize1);
		route("/oauth1/access_token", this::accessToken1);
	}

	/** Starts a provider on the loopback address; port 0 picks a free one. */
	public static OAuthProviderServer start(int port) throws IOException {
		OAuthProviderServer provider = new OAuthProviderServer(port);
		provider.server.start();
		return provider;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	/** Points the StandInApi classes at this server. */
	public OAuthProviderServer useAsProvider() {
		System.setProperty(BASE_URL_PROPERTY, getBaseUrl());
		return this;
	}

	/** Registers a client id and secret, also an OAuth 1.0a consumer key and secret. */
	public void registerClient(String id, String secret) {
		clients.put(id, secret);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the provider until killed: {@code PORT ID:SECRET...}. */
	public static void main(String[] args) throws Exception {
		OAuthProviderServer provider = start(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split(":", 2);
			provider.registerClient(pair[0], pair[1]);
		}
		System.out.println("OAuth provider stand-in listening on " + provider.getBaseUrl());
		Thread.currentThread().join();
	}

	private interface Handler {
		void handle(HttpExchange ex) throws IOException;
	}

	private void route(String path, Handler handler) {
		server.createContext(path, ex -> {
			try {
				handler.handle(ex);
			} catch (Fail f) {
				send(ex, f.status, f.type, f.getMessage());
			} catch (RuntimeException e) {
				send(ex, 400, JSON, "{\"error\":\"invalid_request\"}");
			} finally {
				ex.close();
			}
		});
	}

	private static Fail error2(int status, String error) {
		return new Fail(status, JSON, "{\"error\":\"" + error + "\"}");
	}

	private static Fail error1(int status, String problem) {
		return new Fail(status, FORM, "oauth_problem=" + problem);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static void redirect(HttpExchange ex, String uri, String query) throws IOException {
		ex.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + query);
		ex.sendResponseHeaders(302, -1);
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String part : raw.split("&")) {
				String[] kv = part.split("=", 2);
				map.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
		}
		return map;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), UTF_8);
	}

	private String newToken() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private void authorize2(HttpExchange ex) throws IOException {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		String client = q.get("client_id"), redirectUri = q.get("redirect_uri"), state = q.get("state");
		if (!clients.containsKey(client) || redirectUri == null || !"code".equals(q.get("response_type"))) {
			throw error2(400, "invalid_request");
		}
		String code = newToken();
		// Codes here never expire and stay valid until traded at the token endpoint, while a real
		// provider's codes are short-lived.
		codes.put(code, new Code(client, redirectUri, q.get("scope")));
		redirect(ex, redirectUri, "code=" + code + (state == null ? "" : "&state=" + URLEncoder.encode(state, UTF_8)));
	}

	private void token2(HttpExchange ex) throws IOException {
		Map<String, String> f = form(body(ex));
		String client = f.get("client_id"), secret = f.get("client_secret");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			// scribejava does not form-encode id and secret first
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
			client = pair[0];
			secret = pair.length > 1 ? pair[1] : null;
		}
		if (secret == null || !secret.equals(clients.get(client))) {
			throw error2(401, "invalid_client");
		}
		String grantType = String.valueOf(f.get("grant_type"));
		if (grantType.equals("authorization_code")) {
			String code = f.get("code");
			Code c = codes.get(code);
			if (c == null || !c.client().equals(client) || !c.redirectUri().equals(f.get("redirect_uri"))) {
				throw error2(400, "invalid_grant");
			}
			codes.remove(code);
			String refresh = newToken();
			refreshTokens.put(refresh, new Grant(client, c.scope()));
			sendToken(ex, refresh, c.scope());
		} else if (grantType.equals("refresh_token")) {
			String refresh = f.get("refresh_token");
			// Refresh tokens never expire and cannot be revoked here, and each refresh hands back
			// the same token with the scope of its first grant, whereas a real provider can revoke
			// them.
			Grant g = refreshTokens.get(refresh);
			if (g == null || !g.client().equals(client)) {
				throw error2(400, "invalid_grant");
			}
			sendToken(ex, refresh, g.scope());
		} else {
			throw error2(400, "unsupported_grant_type");
		}
	}

	private void sendToken(HttpExchange ex, String refresh, String scope) throws IOException {
		// Each access token is random and kept nowhere, and is always said to last 3600 seconds,
		// so unlike a real provider's tokens nothing here can later accept, refuse or expire it.
		send(ex, 200, JSON, "{\"access_token\":\"" + newToken() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600"
			+ ",\"refresh_token\":\"" + refresh + "\""
			+ (scope == null ? "" : ",\"scope\":\"" + scope.replace("\\", "\\\\").replace("\"", "\\\"") + "\"") + "}");
	}

	/** The parameters of the {@code Authorization: OAuth ...} header. */
	private static Map<String, String> oauthParams(HttpExchange ex) {
		Map<String, String> p = new LinkedHashMap<>();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = AUTH_PARAM.matcher(auth == null ? "" : auth);
		while (m.find()) { // RFC 5849 percent-encoding: '+' is a plus sign
			p.put(URLDecoder.decode(m.group(1).replace("+", "%2B"), UTF_8), URLDecoder.decode(m.group(2).replace("+", "%2B"), UTF_8));
		}
		p.remove("realm");
		return p;
	}

	/** Checks the HMAC-SHA1 signature, using scribejava's base string. */
	private void checkSignature(HttpExchange ex, Map<String, String> oauth, String tokenSecret) throws IOException {
		String consumerSecret = clients.get(oauth.get("oauth_consumer_key"));
		if (consumerSecret == null) {
			throw error1(401, "consumer_key_unknown");
		}
		OAuthRequest request = new OAuthRequest(Verb.valueOf(ex.getRequestMethod()),
			"http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath());
		form(ex.getRequestURI().getRawQuery()).forEach(request::addQuerystringParameter);
		form(body(ex)).forEach(request::addBodyParameter);
		String signature = oauth.remove("oauth_signature");
		oauth.forEach(request::addOAuthParameter);
		String expected = new HMACSha1SignatureService().getSignature(new BaseStringExtractorImpl().extract(request),
			consumerSecret, tokenSecret);
		if (!expected.equals(signature)) {
			throw error1(401, "signature_invalid");
		}
	}

	private void requestToken1(HttpExchange ex) throws IOException {
		Map<String, String> p = oauthParams(ex);
		checkSignature(ex, p, "");
		String callback = p.get("oauth_callback");
		if (callback == null) {
			throw error1(400, "parameter_absent");
		}
		String token = newToken(), secret = newToken();
		// Request tokens here never expire; one is dropped only when it is traded at the access
		// token endpoint.
		requestTokens.put(token, new RequestToken(p.get("oauth_consumer_key"), secret, callback, null));
		send(ex, 200, FORM, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	private void authorize1(HttpExchange ex) throws IOException {
		String token = form(ex.getRequestURI().getRawQuery()).get("oauth_token");
		RequestToken rt = requestTokens.get(token);
		if (rt == null) {
			throw error1(400, "token_rejected");
		}
		String verifier = newToken();
		requestTokens.put(token, new RequestToken(rt.consumer(), rt.secret(), rt.callback(), verifier));
		redirect(ex, rt.callback(), "oauth_token=" + token + "&oauth_verifier=" + verifier);
	}

	private void accessToken1(HttpExchange ex) throws IOException {
		Map<String, String> p = oauthParams(ex);
		String token = p.get("oauth_token");
		RequestToken rt = requestTokens.get(token);
		if (rt == null || !rt.consumer().equals(p.get("oauth_consumer_key"))) {
			throw error1(401, "token_rejected");
		}
		checkSignature(ex, p, rt.secret());
		if (rt.verifier() == null || !rt.verifier().equals(p.get("oauth_verifier"))) {
			throw error1(401, "verifier_invalid");
		}
		requestTokens.remove(token);
		// The access token and secret are random and not stored, so unlike a provider's they are
		// never checked against later signed calls.
		send(ex, 200, FORM, "oauth_token=" + newToken() + "&oauth_token_secret=" + newToken());
	}
}
