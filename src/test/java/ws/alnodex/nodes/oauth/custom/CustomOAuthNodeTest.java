/*
 * Tests the Custom OAuth 2.0 node against the local OAuth provider: authorizing through the dialog
 * with flow variables, a malformed authorization URL, missing input, variable overrides in the
 * dialog's copy of the settings, and refreshing a saved token. The dialog tests poll until the
 * result shows and close the dialog in a finally block.
 */
package ws.alnodex.nodes.oauth.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ws.alnodex.nodes.oauth.OAuthTestSupport.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.core.node.Host;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.FlowVariable;

/** The Custom OAuth 2.0 node. */
class CustomOAuthNodeTest {

	@BeforeAll
	static void startProvider() throws Exception {
		provider();
	}

	@Test
	void authorizesThroughItsDialogWithKeyAndScopeFromVariables() throws Exception {
		// The typed key differs from the variable "key" (holding ID) that the bindings route
		// apiKexy to; scope is routed to the variable "sc".
		NodeSettings settings = customSettings(freePort());
		settings.getNodeSettings("model").addString("apiKexy", "typed-key");
		NodeSettings bindings = settings.addNodeSettings("variables");
		bindings.addString("apiKexy", "key");
		bindings.addString("scope", "sc");
		// Done once tokenData is saved; the token carries the variable's scope while the saved key
		// stays the typed one, so variables feed the authorization but are not written back into
		// the settings.
		NodeSettings saved = authorizeInDialog(new CustomOAuthNodeFactory(), settings,
			List.of(new FlowVariable("key", ID), new FlowVariable("sc", "var-scope")), m -> m.containsKey("tokenData"));
		NodeSettings token = saved.getNodeSettings("model").getNodeSettings("tokenData");
		assertNotNull(token.getString("accessToken"));
		assertEquals("var-scope", token.getString("scope"));
		assertEquals("typed-key", saved.getNodeSettings("model").getString("apiKexy"));
	}

	@Test
	void anAuthorizationUrlTheBrowserCannotOpenIsReportedAndFreesThePort() throws Exception {
		int port = freePort();
		NodeSettings settings = customSettings(port);
		// The space makes java.net.URI reject the URL with "Illegal character in path", which the
		// dialog is expected to show in a label.
		settings.getNodeSettings("model").addString("authorizationUrl", provider() + "/oauth2/authorize page");
		NodeDialogPane pane = pressAuthorize(new CustomOAuthNodeFactory(), settings, List.of());
		try {
			List<String> shown = labels(pane);
			// Polls every 100 ms for up to 20 s and stops early once any label starts with the
			// failure prefix.
			for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end
				&& shown.stream().noneMatch(l -> l.startsWith("Could not open the browser: ")); Thread.sleep(100)) {
				shown = labels(pane);
			}
			assertTrue(shown.stream().anyMatch(l -> l.startsWith("Could not open the browser: Illegal character in path")),
				shown::toString);
			// Binding throws if the callback server started for this attempt still holds the port.
			new ServerSocket(port).close();
		} finally {
			onEdt(() -> {
				pane.onClose();
				return null;
			});
		}
	}

	@Test
	void missingInputListsEveryMissingField() {
		CustomOAuthNodeSettings settings = new CustomOAuthNodeSettings();
		settings.apiSecret.setStringValue(SECRET);
		// An empty token URL counts as missing, just like the unset key and authorization URL.
		settings.tokenUrl.setStringValue("");
		assertEquals("The following input for authorizing is missing:\nAPI Key, Authorization URL, Token URL",
			assertThrows(InvalidSettingsException.class, settings::validateSettingsForAuth).getMessage());
	}

	@Test
	void flowVariablesOverrideEveryFieldInTheDialogsCopy() throws Exception {
		NodeSettings settings = customSettings(1234);
		NodeSettings bindings = settings.addNodeSettings("variables");
		List<String> keys = List.of("apiKexy", "apiSecret", "authorizationUrl", "tokenUrl", "refreshUrl", "scope");
		// Binds each field to a variable v-<key> holding "=<key>", e.g. scope to v-scope holding
		// "=scope", and the port to v-port holding 4321.
		keys.forEach(key -> bindings.addString(key, "v-" + key));
		bindings.addString("port", "v-port");
		List<FlowVariable> variables =
			new ArrayList<>(keys.stream().map(k -> new FlowVariable("v-" + k, "=" + k)).toList());
		variables.add(new FlowVariable("v-port", 4321));
		CustomOAuthNodeDialog pane =
			onEdt(() -> (CustomOAuthNodeDialog)Host.loadDialog(new CustomOAuthNodeFactory(), settings, null, variables));
		// Only this copy gets the variable values; the pane's own settings keep 1234 and SCOPE.
		CustomOAuthNodeSettings copy = pane.nodeSettings.createForDialog(pane);
		assertEquals(List.of(4321, "=apiKexy", "=apiSecret", "=authorizationUrl", "=tokenUrl", "=refreshUrl", "=scope"),
			List.of(copy.port.getIntValue(), copy.apiKey.getStringValue(), copy.apiSecret.getStringValue(),
				copy.authorizationUrl.getStringValue(), copy.tokenUrl.getStringValue(), copy.refreshUrl.getStringValue(),
				copy.scope.getStringValue()));
		assertEquals(List.of(1234, SCOPE),
			List.of(pane.nodeSettings.port.getIntValue(), pane.nodeSettings.scope.getStringValue()));
	}

	@Test
	void storedTokenIsRefreshedAtTheTokenUrlUnlessARefreshUrlIsSet() throws Exception {
		int port = freePort();
		CustomOAuthNodeSettings settings = new CustomOAuthNodeSettings();
		settings.loadValidatedSettingsFrom(customSettings(port).getNodeSettings("model"));
		settings.setOAuthToken(authorize(settings.createFlow(), port));
		NodeSettings model = new NodeSettings("model");
		settings.saveSettingsTo(model);
		CustomOAuthNodeSettings loaded = new CustomOAuthNodeSettings();
		loaded.loadValidatedSettingsFrom(model);
		assertRefreshed(loaded.getOAuthToken(), loaded.oauthApi.getSpec());

		// Once set, the refresh URL receives the refresh instead of the token URL; this path is
		// not a token endpoint, so refreshing must fail.
		model.addString("refreshUrl", provider() + "/oauth2/no-refresh-here");
		loaded.loadValidatedSettingsFrom(model);
		assertThrows(Exception.class, () -> loaded.getOAuthToken().refreshToken());
	}
}
