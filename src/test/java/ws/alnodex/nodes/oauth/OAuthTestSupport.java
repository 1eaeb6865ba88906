package ws.alnodex.nodes.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.scribejava.core.builder.ServiceBuilder;

import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.Host;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.FlowVariable;

import ws.alnodex.stubs.oauth.OAuthProviderServer;

/** Steps the OAuth tests share: the provider stand-in, node settings for it, authorizations with and without dialog. */
public final class OAuthTestSupport {

	public static final String ID = "client-1", SECRET = "secret-1", SCOPE = "files.read";

	/**
	 * deprecatedSettings passes these names as they are; connectorSettings looks them up in
	 * OAuthApiFactoryRegistry for their identifiers.
	 */
	public static final String API20 = "Stand-in Provider OAuth 2.0", API10A = "Stand-in Provider OAuth 1.0a";

	/** The fixed callback port of the OAuth Connector and the deprecated node. */
	public static final int PORT = 55931;

	/**
	 * Shared by every test in the JVM; this class starts it once and never stops it.
	 */
	private static OAuthProviderServer provider;

	private OAuthTestSupport() {
	}

	/** Starts the platform and (once per JVM) the provider stand-in with one client, used by the stand-in APIs. */
	public static synchronized String provider() throws Exception {
		Host.startPlatform();
		if (provider == null) {
			// Port 0 lets the system pick a free port, so callers take the base URL returned below
			// rather than building it.
			provider = OAuthProviderServer.start(0);
			provider.registerClient(ID, SECRET);
		}
		return provider.useAsProvider().getBaseUrl();
	}

	/**
	 * A port that was free at the time of the call; the socket is closed on return so the caller
	 * can bind it.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static ServiceBuilder service(int port) {
		return new ServiceBuilder(ID).apiSecret(SECRET).callback("http://localhost:" + port);
	}

	/**
	 * Takes key, value, key, value... into the "model" child of a root named "settings". An odd
	 * count throws ArrayIndexOutOfBoundsException at the last key.
	 */
	private static NodeSettings settings(String... keysAndValues) {
		NodeSettings settings = new NodeSettings("settings");
		NodeSettings model = settings.addNodeSettings("model");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			model.addString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return settings;
	}

	/** Host settings of the deprecated node, which names the API by its name. */
	public static NodeSettings deprecatedSettings(String api) {
		return settings("service", api, "apiKey", ID, "apiSecret", SECRET, "defaultScope", SCOPE);
	}

	/** Host settings of the OAuth Connector, which names the API by its identifier. */
	public static NodeSettings connectorSettings(String api) {
		return settings("service", OAuthApiFactoryRegistry.getAPI(api).getIdentifier(), "apiKey", ID, "apiSecret", SECRET,
			"defaultScope", SCOPE);
	}

	/** Host settings of the Custom OAuth node for the provider's OAuth 2.0 endpoints, without a refresh URL. */
	public static NodeSettings customSettings(int port) throws Exception {
		String base = provider();
		// refreshUrl is stored as null, so refreshes go to the token URL.
		NodeSettings settings = settings("apiKexy", ID, "apiSecret", SECRET, "authorizationUrl", base + "/oauth2/authorize",
			"tokenUrl", base + "/oauth2/token", "refreshUrl", null, "scope", SCOPE);
		// The port is added as an int, which the string pairs above cannot carry.
		settings.getNodeSettings("model").addInt("port", port);
		return settings;
	}

	public static HttpResponse<String> get(String url, boolean followRedirects) throws Exception {
		// Both timeouts make a stalled server fail the call within 5 s instead of hanging the
		// test.
		HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
			.followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER).build();
		return client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).build(),
			HttpResponse.BodyHandlers.ofString());
	}

	/** Authorizes the flow through a callback server on the port, the provider's redirect followed as a browser does. */
	public static OAuthFlow.OAuthData authorize(OAuthFlow flow, int port) throws Exception {
		CompletableFuture<OAuthFlow.OAuthData> token = new CompletableFuture<>();
		String url = flow.getBrowserUrl();
		LocalOAuthServer server = LocalOAuthServer.start(port, flow);
		try {
			// The listeners are set before the browser request below, so an early code or error is
			// not lost.
			server.onReceivedCode(token::complete);
			// Status messages without an exception are ignored; only an error ends the wait early.
			server.onUpdateStatus((message, e) -> {
				if (e != null) {
					token.completeExceptionally(e);
				}
			});
			get(url, true);
			// Throws TimeoutException if neither a code nor an error arrives within 10 s.
			return token.get(10, TimeUnit.SECONDS);
		} finally {
			// Stopped on every path so the port, often the fixed PORT, is free for the next test.
			server.stop();
		}
	}

	/**
	 * Runs the task on the Swing event thread and waits for it. Exceptions from the task are
	 * rethrown unwrapped; an Error stays wrapped in ExecutionException. Called from the event
	 * thread itself, invokeAndWait throws an Error.
	 */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		SwingUtilities.invokeAndWait(future);
		try {
			return future.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception cause ? cause : e;
		}
	}

	/**
	 * Like a Predicate, but the check may throw.
	 */
	public interface SettingsCheck {
		boolean test(NodeSettings model) throws Exception;
	}

	/** Opens the node's dialog as the host does and presses "Authorize Access" (the browser stand-in answers). */
	public static NodeDialogPane pressAuthorize(NodeFactory<?> factory, NodeSettings settings,
		List<FlowVariable> variables) throws Exception {
		NodeDialogPane pane = onEdt(() -> Host.loadDialog(factory, settings, null, variables));
		onEdt(() -> {
			// The first matching button in depth-first order is pressed; none makes orElseThrow
			// throw NoSuchElementException.
			components(pane.getPanel()).stream()
				.filter(c -> c instanceof AbstractButton b && b.getText().equals("Authorize Access")).findFirst()
				.map(AbstractButton.class::cast).orElseThrow().doClick();
			return null;
		});
		return pane;
	}

	/** The texts of the dialog's labels. */
	public static List<String> labels(NodeDialogPane pane) throws Exception {
		return onEdt(() -> components(pane.getPanel()).stream().filter(JLabel.class::isInstance)
			.map(c -> ((JLabel)c).getText()).toList());
	}

	/**
	 * Presses "Authorize Access" in the node's dialog, waits until the dialog's saved model settings pass the check
	 * and returns the saved settings; the dialog is closed.
	 */
	public static NodeSettings authorizeInDialog(NodeFactory<?> factory, NodeSettings settings,
		List<FlowVariable> variables, SettingsCheck done) throws Exception {
		NodeDialogPane pane = pressAuthorize(factory, settings, variables);
		try {
			// Polls every 100 ms for up to 20 s; nanoTime keeps the deadline independent of clock
			// changes.
			for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(100)) {
				// Each round saves the dialog anew so the check sees its current state.
				NodeSettings saved = onEdt(() -> Host.saveDialog(factory, pane));
				if (done.test(saved.getNodeSettings("model"))) {
					return saved;
				}
			}
			// The labels carry the dialog's status message, which tells why no token came.
			throw new AssertionError("No token within 20 s; the dialog shows " + labels(pane));
		} finally {
			onEdt(() -> {
				pane.onClose();
				return null;
			});
		}
	}

	/**
	 * Depth-first: each component is followed by all of its descendants.
	 */
	private static List<Component> components(Container container) {
		List<Component> all = new ArrayList<>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container inner) {
				all.addAll(components(inner));
			}
		}
		return all;
	}

	/**
	 * What execute does after the licence check, on the stored token: refreshes it (a new access token, the same
	 * refresh token) and outputs cells matching the spec and a flow variable for each cell of the same name.
	 */
	public static void assertRefreshed(OAuthFlow.OAuthData stored, DataTableSpec spec) throws Exception {
		// Cell 0 must change and cell 1 stay, as the access token and refresh token of the
		// description.
		OAuthFlow.OAuthData refreshed = stored.refreshToken();
		List<DataCell> before = stored.getCells(), cells = refreshed.getCells();
		assertNotEquals(before.get(0), cells.get(0));
		assertEquals(before.get(1), cells.get(1));
		assertEquals(spec.getNumColumns(), cells.size());
		Map<String, Object> variables = new HashMap<>();
		refreshed.getFlowVariables().forEach(v -> variables.put(v.getName(), v.getValue(v.getVariableType())));
		// One variable per column, so no name may repeat or be left out.
		assertEquals(spec.getNumColumns(), variables.size(), variables::toString);
		for (int i = 0; i < cells.size(); i++) {
			DataCell cell = cells.get(i);
			assertTrue(!cell.isMissing() && cell.getType().equals(spec.getColumnSpec(i).getType()), "column " + i);
			// A missing variable gives the text "null" and fails here.
			assertEquals(cell.toString(), String.valueOf(variables.get(spec.getColumnSpec(i).getName())));
		}
		// 3600 is boxed to Integer, so a variable holding a Long would not be equal.
		assertEquals(3600, variables.get("expiresIn"));
		assertEquals(SCOPE, variables.get("scope"));
	}
}
