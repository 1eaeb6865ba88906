/*
 * Holds the OAuth node's configuration (service identifier, API key, API secret, optional default
 * scope) together with the current token, and persists them through the KNIME settings framework.
 * Saving writes the four string models and then, only if a token is present, a nested token
 * subtree. Loading reads the models first, because restoring the token needs the API picked by the
 * service value and a service builder made from the key, secret and scope. The builder and the
 * flow are rebuilt from the current values on each call. createForDialog copies the settings and
 * overlays flow variable values on the copy.
 */
package ws.alnodex.nodes.oauth.v2;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.ServiceBuilderCommon;

import java.util.ArrayList;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

import ws.alnodex.nodes.NodeSettings;
import ws.alnodex.nodes.StringUtils;
import ws.alnodex.nodes.oauth.LogOutputStream;
import ws.alnodex.nodes.oauth.OAuthApiFactoryRegistry;
import ws.alnodex.nodes.oauth.OAuthFlow;

/**
 * Node settings for the OAuth node.
 */
class OAuthNode2Settings implements NodeSettings {

    static final NodeLogger LOGGER = NodeLogger.getLogger(OAuthNode2Settings.class);

    static final String CFGKEY_SERVICE = "service";
    static final String CFGKEY_API_KEY = "apiKey";
    static final String CFGKEY_API_SECRET = "apiSecret";
    static final String CFGKEY_DEFAULT_SCOPE = "defaultScope";
    private static final String CFGKEY_TOKEN_DATA = "tokenData";

    final SettingsModelString service = new SettingsModelString(CFGKEY_SERVICE, null);
    final SettingsModelString apiKey = new SettingsModelString(CFGKEY_API_KEY,null);
    final SettingsModelString apiSecret = new SettingsModelString(CFGKEY_API_SECRET,null);
    final SettingsModelString defaultScope = new SettingsModelString(CFGKEY_DEFAULT_SCOPE, null);

    /**
     * Save, validate and load all iterate this array; the token is not a SettingsModel and is
     * handled separately in save and load.
     */
    private final SettingsModel[] settings = {service, apiKey, defaultScope, apiSecret};
    /**
     * Null whenever no token has been set or none could be restored on load.
     */
    private OAuthFlow.OAuthData oAuthToken;

    @Override
    public void saveSettingsTo(NodeSettingsWO settings) {
        for (SettingsModel model : this.settings) {
            model.saveSettingsTo(settings);
        }
        // The token subtree is written only when a token exists, so loading has to tolerate its
        // absence.
        if (this.oAuthToken != null) {
            this.oAuthToken.saveSettings(settings.addNodeSettings(CFGKEY_TOKEN_DATA));
        }
    }

    @Override
    public void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
        for (SettingsModel model : this.settings) {
            model.validateSettings(settings);
        }
    }

    @Override
    public void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
        for (SettingsModel model : this.settings) {
            model.loadSettingsFrom(settings);
        }

        // This runs after the model loop because getAPI and createServiceBuilder read the freshly
        // loaded values. A missing token subtree, or an InvalidSettingsException from the API's
        // loadSettings, clears the token instead of failing the load.
        try {
            NodeSettingsRO tokenData = settings.getNodeSettings(CFGKEY_TOKEN_DATA);
            oAuthToken = this.getAPI().loadSettings(this.createServiceBuilder(), tokenData);
        } catch (InvalidSettingsException e) {
            oAuthToken = null;
        }
    }

    /**
     * Sets the current token.
     * @param oAuthToken The token to be set
     */
    void setOAuthToken(OAuthFlow.OAuthData oAuthToken) {
        this.oAuthToken = oAuthToken;
    }

    /**
     * Returns the current token.
     * @return The current token (if available)
     */
    OAuthFlow.OAuthData getOAuthToken() {
        return this.oAuthToken;
    }

    /**
     * Returns the API instance currently selected.
     * @see ws.alnodex.nodes.oauth.OAuthApiFactoryRegistry#getApiByIdentifier(String)
     * @return The API instance
     */
    OAuthApiFactoryRegistry.OAuthAPI getAPI() {
        return OAuthApiFactoryRegistry.getApiByIdentifier(this.service.getStringValue());
    }

    /**
     * Creates a new flow instance that can be used for authorization.
     * @return A new flow instance
     */
    OAuthFlow createFlow() {
        return this.getAPI().createFlow(this.createServiceBuilder());
    }

    /**
     * Creates a ServiceBuilder instance for the current API key/secret and scope.
     * @return A new ServiceBuilder instance
     */
    private ServiceBuilderCommon createServiceBuilder() {
        // A fresh builder is created on each call, so changes to key, secret or scope apply to the
        // next flow or token restore. Its debug output is routed to this class's logger.
        final ServiceBuilder serviceBuilder = new ServiceBuilder(this.apiKey.getStringValue())
                .apiSecret(this.apiSecret.getStringValue())
                .callback(OAuthNode2Dialog.REDIRECT_URI)
                .debugStream(new LogOutputStream(LOGGER));

        // The default scope is applied only when it is neither null nor empty; for an empty string
        // the builder is returned without a scope.
        if (StringUtils.notNullOrEmpty(this.defaultScope.getStringValue())) {
            return serviceBuilder.defaultScope(this.defaultScope.getStringValue());
        }

        return serviceBuilder;
    }

    /**
     * Verifies that all settings required for authorization are set.
     * @throws InvalidSettingsException If service, API key or API secret is missing
     */
    void validateSettingsForAuth() throws InvalidSettingsException {
        // Every missing field is collected, so a single exception reports all of them. For
        // example, a missing key and secret produce "API Key, API Secret". Scope is not checked
        // because it is optional.
        List<String> missingInput = new ArrayList<>();
        if (StringUtils.nullOrEmpty(this.service.getStringValue())) {
            missingInput.add("Service");
        }
        if (StringUtils.nullOrEmpty(this.apiKey.getStringValue())) {
            missingInput.add("API Key");
        }
        if (StringUtils.nullOrEmpty(this.apiSecret.getStringValue())) {
            missingInput.add("API Secret");
        }

        if (!missingInput.isEmpty()) {
            throw new InvalidSettingsException("The following input for authorizing is missing:\n" + String.join(", ", missingInput));
        }
    }

    /**
     * Creates a new OAuthNode2Settings instance that supports all values/variables from the given dialog.
     * @param dialog The dialog
     * @return A new OAuthNode2Settings instance
     */
    OAuthNode2Settings createForDialog(OAuthNode2Dialog dialog) {
        // The copy is made by writing to a temporary settings object and reading it back, so the
        // token is restored as well, using the copy's service, key, secret and scope.
        org.knime.core.node.NodeSettings settingsTemp = new org.knime.core.node.NodeSettings("temp");
        this.saveSettingsTo(settingsTemp);

        OAuthNode2Settings copy = new OAuthNode2Settings();
        try {
            // These values were just written by this instance, so a load failure here is treated
            // as an illegal state rather than a user error.
            copy.loadValidatedSettingsFrom(settingsTemp);
        } catch (InvalidSettingsException e) {
            throw new IllegalStateException("Could not copy the settings", e);
        }

        // Flow variable values replace only the copy's models. The copy's token was already
        // restored from the pre-override values.
        dialog.serviceFv.getVariableValue().ifPresent(value -> copy.service.setStringValue(value.getStringValue()));
        dialog.apiKeyFv.getVariableValue().ifPresent(value -> copy.apiKey.setStringValue(value.getStringValue()));
        dialog.apiSecretFv.getVariableValue().ifPresent(value -> copy.apiSecret.setStringValue(value.getStringValue()));
        dialog.scopeFv.getVariableValue().ifPresent(value -> copy.defaultScope.setStringValue(value.getStringValue()));

        return copy;
    }

}
