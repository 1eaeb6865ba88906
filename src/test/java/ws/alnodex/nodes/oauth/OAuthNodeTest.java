package ws.alnodex.nodes.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ws.alnodex.nodes.oauth.OAuthTestSupport.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.Host;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;

import ws.alnodex.nodes.AlnodexPluginActivator;
import ws.alnodex.nodes.oauth.custom.CustomOAuthNodeFactory;
import ws.alnodex.nodes.oauth.v2.OAuthNode2Factory;

/** The deprecated OAuth node, the registry, the callback server and the licence check of the OAuth nodes. */
@SuppressWarnings("deprecation")
class OAuthNodeTest {

	@BeforeAll
	static void startProvider() throws Exception {
		// Run once so every test below can use the same provider.
		provider();
	}

	@Test
	void deprecatedNodeAuthorizesThroughItsDialog() throws Exception {
		// The predicate waits for a positive expiresIn in the dialog's settings, a sign that the
		// token has been stored.
		NodeSettings model = authorizeInDialog(new OAuthNodeFactory(), deprecatedSettings(API20), List.of(),
			m -> m.getInt("expiresIn") > 0).getNodeSettings("model");
		assertNotNull(model.getString("accessToken"));
		assertNotNull(model.getString("refreshToken"));
		// Scope, type and lifetime are compared as one list so a failure shows all three.
		assertEquals(List.of(SCOPE, "Bearer", 3600), List.of(model.getString("scope"), model.getString("type"),
			model.getInt("expiresIn")));
	}

	@Test
	void registryListsContributedApisSortedAndRefusesUnknownOnes() {
		// Without the flag the deprecated Twitter entry is left out; getApis(true) adds it last,
		// with the suffix in its UI name.
		assertEquals(List.of("Dropbox", API10A, API20),
			OAuthApiFactoryRegistry.getApis().stream().map(OAuthApiFactoryRegistry.OAuthAPI::getNameForUI).toList());
		assertEquals(List.of("Dropbox", API10A, API20, "Twitter (deprecated)"),
			OAuthApiFactoryRegistry.getApis(true).stream().map(OAuthApiFactoryRegistry.OAuthAPI::getNameForUI).toList());
		assertEquals(API10A, OAuthApiFactoryRegistry.getApiByIdentifier("ws.alnodex.stubs.oauth.StandInApi10a").getName());
		// Lookup by name refuses the UI name with its suffix, while the plain name "Twitter"
		// resolves below.
		assertThrows(IllegalArgumentException.class, () -> OAuthApiFactoryRegistry.getAPI("Twitter (deprecated)"));
		assertThrows(IllegalArgumentException.class, () -> OAuthApiFactoryRegistry.getApiByIdentifier("no.such.Api"));
		// Dropbox has a 16 by 16 icon; Twitter has none, so getIcon returns null.
		Icon icon = OAuthApiFactoryRegistry.getAPI("Dropbox").getIcon();
		assertEquals(List.of(16, 16), List.of(icon.getIconWidth(), icon.getIconHeight()));
		assertNull(OAuthApiFactoryRegistry.getAPI("Twitter").getIcon());
	}

	@Test
	void callbackWithAnotherStateGetsNoToken() throws Exception {
		// The same port goes to the service and to the server, so the provider's redirect points
		// at that server.
		int port = freePort();
		OAuthFlow flow = OAuthApiFactoryRegistry.getAPI(API20).createFlow(service(port));
		List<Object> tokens = new CopyOnWriteArrayList<>();
		List<String> status = new CopyOnWriteArrayList<>();
		// The provider answers the authorization URL with a redirect whose Location is the
		// callback URL carrying the code and the state.
		String callback = get(flow.getBrowserUrl(), false).headers().firstValue("Location").orElseThrow();
		LocalOAuthServer server = LocalOAuthServer.start(port, flow);
		try {
			server.onReceivedCode(tokens::add);
			server.onUpdateStatus((message, e) -> status.add(message));
			get(callback.replaceFirst("state=[^&]*", "state=forged"), false);
			assertEquals(List.of(), tokens);
			assertTrue(status.stream().anyMatch(s -> s.startsWith("Could not get access token: The state parameter")),
				status::toString);
			get(callback, false); // the same code with its own state is taken
			// Exactly one token: the forged callback added none.
			assertEquals(1, tokens.size());
		} finally {
			server.stop();
		}
	}

	@Test
	void callbackServersAnswerEveryRequestAlsoWhileLoggingDebug() throws Exception {
		// Two servers answer below: one started directly on a free port, one started by the dialog
		// on the fixed PORT.
		int port = freePort();
		OAuthApiFactoryRegistry.OAuthAPI api = OAuthApiFactoryRegistry.getAPI(API20);
		LocalOAuthServer server = LocalOAuthServer.start(port, api.createFlow(service(port)));
		// The dialog is a Swing component, so it is built and closed on the event thread.
		OAuthNodeDialog dialog = onEdt(OAuthNodeDialog::new);
		dialog.flow = api.createFlow(service(PORT));
		// Set before any request, so the requests below are handled with debug logging on.
		System.setProperty("alnodex.log", "debug");
		try {
			dialog.startServerIfNotYetRunning();
			for (int p : new int[] { port, PORT }) {
				// Requests other than a callback are answered with 404.
				assertEquals(404, get("http://localhost:" + p + "/favicon.ico", false).statusCode());
				// the provider's denial redirect, its description percent-encoded
				assertEquals(200, get("http://localhost:" + p + "/?error=access_denied&error_description=User%20denied",
					false).statusCode());
			}
		} finally {
			// Cleared first so a failure below cannot leave debug logging on for later tests.
			System.clearProperty("alnodex.log");
			server.stop();
			onEdt(() -> {
				dialog.onClose();
				return null;
			});
		}
	}

	@Test
	void secondAuthorizationWorksAfterAFailedServerStart() throws Exception {
		int port = freePort();
		OAuthApiFactoryRegistry.OAuthAPI api = OAuthApiFactoryRegistry.getAPI(API20);
		// Holding the port makes the first start fail; try-with-resources frees it again before
		// the second attempt.
		try (ServerSocket busy = new ServerSocket(port)) {
			assertThrows(Exception.class, () -> LocalOAuthServer.start(port, api.createFlow(service(port))));
		}
		// A new flow on the now free port authorizes, so the failed start left nothing behind that
		// blocks it.
		assertNotNull(authorize(api.createFlow(service(port)), port).getCells().get(0));
	}

	@Test
	void executeRefusesMissingAndForgedLicence(@TempDir Path dir) throws Exception {
		int port = freePort();
		// One real token is stored into all three nodes' settings, so the licence, not a missing
		// token, is what stops them.
		OAuthFlow.OAuthData token = authorize(OAuthApiFactoryRegistry.getAPI(API20).createFlow(service(port)), port);
		NodeSettings deprecated = deprecatedSettings(API20), connector = connectorSettings(API20),
			custom = customSettings(port);
		deprecated.getNodeSettings("model").addString("accessToken", token.getCells().get(0).toString());
		token.saveSettings(connector.getNodeSettings("model").addNodeSettings("tokenData"));
		token.saveSettings(custom.getNodeSettings("model").addNodeSettings("tokenData"));

		// A fresh RSA key signs the right licensee, so the file is well formed and only the key
		// differs from the one the activator verifies with.
		KeyPair forger = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(forger.getPrivate());
		signer.update("Example Ltd".getBytes(StandardCharsets.UTF_8));
		Path forged = Files.writeString(dir.resolve("license"),
			"licensee=Example Ltd\nsignature=" + Base64.getEncoder().encodeToString(signer.sign()) + "\n");
		// Expected message starts: the missing file fails while being read, the forged one at
		// signature verification.
		Map<Path, String> messages = Map.of(dir.resolve("missing"), "No licence found at " + dir.resolve("missing"),
			forged, "The licence at " + forged + " is not valid: the signature does not match the licensee 'Example Ltd'");

		Map<NodeFactory<?>, NodeSettings> nodes = Map.of(new OAuthNodeFactory(), deprecated, new OAuthNode2Factory(),
			connector, new CustomOAuthNodeFactory(), custom);
		try {
			for (var licence : messages.entrySet()) {
				// The property overrides the home-directory licence, so the test never reads the
				// user's own file.
				System.setProperty(AlnodexPluginActivator.LICENSE_PROPERTY, licence.getKey().toString());
				for (var node : nodes.entrySet()) {
					Exception e = assertThrows(Exception.class, () -> Host.execute(node.getKey(), node.getValue(), null, List.of()));
					// startsWith, because the missing-file message goes on to advise setting the
					// property.
					assertTrue(e.getMessage().startsWith(licence.getValue()), node.getKey() + ": " + e);
				}
			}
		} finally {
			// Cleared so later tests fall back to the home-directory licence.
			System.clearProperty(AlnodexPluginActivator.LICENSE_PROPERTY);
		}
	}
}
