/*
 * Tests the OAuth Connector against the local OAuth provider: authorizing through its dialog for
 * both OAuth 2.0 and 1.0a, and saving, loading and refreshing a token as execute does.
 */
package ws.alnodex.nodes.oauth.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ws.alnodex.nodes.oauth.OAuthTestSupport.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.knime.core.data.DataCell;
import org.knime.core.node.NodeSettings;

/** The OAuth Connector. */
class OAuthNode2Test {

	@BeforeAll
	static void startProvider() throws Exception {
		provider();
	}

	@ParameterizedTest
	@ValueSource(strings = { API20, API10A })
	void authorizesThroughItsDialog(String api) throws Exception {
		NodeSettings saved = authorizeInDialog(new OAuthNode2Factory(), connectorSettings(api), List.of(),
			m -> m.containsKey("tokenData"));
		OAuthNode2Settings settings = new OAuthNode2Settings();
		settings.loadValidatedSettingsFrom(saved.getNodeSettings("model"));
		List<DataCell> cells = settings.getOAuthToken().getCells();
		// Every spec column gets a cell and the first two are present; only OAuth 2.0 is checked
		// for a scope cell, at index 2.
		assertEquals(settings.getAPI().getSpec().getNumColumns(), cells.size());
		assertFalse(cells.get(0).isMissing() || cells.get(1).isMissing());
		if (api.equals(API20)) {
			assertEquals(SCOPE, cells.get(2).toString());
		}
	}

	@Test
	void storedTokenIsSavedLoadedAndRefreshedAsExecuteDoes() throws Exception {
		OAuthNode2Settings settings = new OAuthNode2Settings();
		settings.loadValidatedSettingsFrom(connectorSettings(API20).getNodeSettings("model"));
		// The callback server listens on the fixed PORT, the connector's callback port, rather
		// than a free one.
		settings.setOAuthToken(authorize(settings.createFlow(), PORT));
		NodeSettings model = new NodeSettings("model");
		settings.saveSettingsTo(model);
		OAuthNode2Settings loaded = new OAuthNode2Settings();
		loaded.loadValidatedSettingsFrom(model);
		// Cells compare equal when class and text match, so the round trip must keep both.
		assertEquals(settings.getOAuthToken().getCells(), loaded.getOAuthToken().getCells());
		assertRefreshed(loaded.getOAuthToken(), loaded.getAPI().getSpec());
	}
}
