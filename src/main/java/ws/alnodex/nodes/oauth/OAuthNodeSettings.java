/*
 * Holds the stored configuration of an OAuth node as KNIME settings models: the service, the
 * client credentials and a default scope, plus the fields of a received token (access and refresh
 * token, scope, type, expiry and token secret). The save, validate and load methods all walk one
 * shared array of models in the same order, and each model reads and writes only its own key.
 * Validating and loading handle each model on its own, so a bad or missing entry for one model
 * does not abort the rest.
 */
package ws.alnodex.nodes.oauth;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

import ws.alnodex.nodes.NodeSettings;

/**
 * Node settings for the OAuth node.
 *
 */
@Deprecated
class OAuthNodeSettings implements NodeSettings {

	private static final String CFGKEY_SERVICE = "service";
	private static final String CFGKEY_API_KEY = "apiKey";
	private static final String CFGKEY_API_SECRET = "apiSecret";
	private static final String CFGKEY_DEFAULT_SCOPE = "defaultScope";

	private static final String CFGKEY_ACCESS_TOKEN = "accessToken";
	private static final String CFGKEY_REFRESH_TOKEN = "refreshToken";
	private static final String CFGKEY_SCOPE = "scope";
	private static final String CFGKEY_TYPE = "type";
	private static final String CFGKEY_EXPIRES_IN = "expiresIn";
	private static final String CFGKEY_ACCESS_TOKEN_SECRET = "accessTokenSecret";

	final SettingsModelString service = new SettingsModelString(CFGKEY_SERVICE, null);
	final SettingsModelString apiKey = new SettingsModelString(CFGKEY_API_KEY, null);
	final SettingsModelString apiSecret = new SettingsModelString(CFGKEY_API_SECRET, null);
	final SettingsModelString defaultScope = new SettingsModelString(CFGKEY_DEFAULT_SCOPE, null);

	final SettingsModelString accessToken = new SettingsModelString(CFGKEY_ACCESS_TOKEN, null);
	final SettingsModelString refreshToken = new SettingsModelString(CFGKEY_REFRESH_TOKEN, null);
	final SettingsModelString scope = new SettingsModelString(CFGKEY_SCOPE, null);
	final SettingsModelString tokenType = new SettingsModelString(CFGKEY_TYPE, null);
	/**
	 * This is the only integer model, so its empty default is -1 rather than null.
	 */
	final SettingsModelInteger expiresIn = new SettingsModelInteger(CFGKEY_EXPIRES_IN, -1);
	final SettingsModelString accessTokenSecret = new SettingsModelString(CFGKEY_ACCESS_TOKEN_SECRET, null);

	/**
	 * Lists each model exactly once, and all three methods below iterate this array. A model that
	 * is declared above but not listed here is never saved, validated or loaded.
	 */
	private final SettingsModel[] settings = new SettingsModel[] { service, apiKey, defaultScope, apiSecret,
			accessToken, refreshToken, scope, tokenType, expiresIn, accessTokenSecret };

	@Override
	public void saveSettingsTo(NodeSettingsWO settings) {
		for (SettingsModel model : this.settings) {
			model.saveSettingsTo(settings);
		}
	}

	@Override
	public void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
		for (SettingsModel model : this.settings) {
			try {
				model.validateSettings(settings);
			} catch (InvalidSettingsException ignore) {
				// invalid or missing entries are ignored
			}
		}
	}

	@Override
	public void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		for (SettingsModel model : this.settings) {
			try {
				model.loadSettingsFrom(settings);
			} catch (InvalidSettingsException ignore) {
				// invalid or missing entries are ignored
			}
		}
	}

}
