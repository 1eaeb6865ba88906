/*
 * Keeps the settings of a custom OAuth 2.0 node as KNIME settings models (callback port, client
 * key and secret, authorization, token and refresh URLs, scope), plus an optional token, and turns
 * them into a ScribeJava service builder and OAuth flow. The anonymous DefaultApi20 reads the URL
 * models each time it is asked, so endpoints always follow the current model values. Saving,
 * validating and loading walk one shared array of models, and the token is kept apart under a
 * nested "tokenData" entry. createForDialog copies everything through a save and load round trip
 * and then applies the dialog's flow variable values to the copy.
 */
package ws.alnodex.nodes.oauth.custom;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.ServiceBuilderCommon;
import com.github.scribejava.core.builder.api.DefaultApi20;

import java.util.ArrayList;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

import ws.alnodex.nodes.StringUtils;
import ws.alnodex.nodes.oauth.LogOutputStream;
import ws.alnodex.nodes.oauth.OAuth20Flow;
import ws.alnodex.nodes.oauth.OAuthFlow;

class CustomOAuthNodeSettings {

    final static String CFGKEY_PORT = "port";

    final static String CFGKEY_API_KEY = "apiKexy";

    final static String CFGKEY_API_SECRET = "apiSecret";

    final static String CFGKEY_AUTHORIZATION_URL = "authorizationUrl";

    final static String CFGKEY_TOKEN_URL = "tokenUrl";

    final static String CFGKEY_REFRESH_URL = "refreshUrl";

    final static String CFGKEY_SCOPE = "scope";

    final static NodeLogger LOGGER = NodeLogger.getLogger(CustomOAuthNodeSettings.class);

    final SettingsModelInteger port = new SettingsModelIntegerBounded(CFGKEY_PORT, 55931, 0, 65535);

    /**
     * The string models default to null, which validateSettingsForAuth reports as missing input in
     * the same way as an empty string.
     */
    final SettingsModelString apiKey = new SettingsModelString(CFGKEY_API_KEY, null);

    final SettingsModelString apiSecret = new SettingsModelString(CFGKEY_API_SECRET, null);

    final SettingsModelString authorizationUrl = new SettingsModelString(CFGKEY_AUTHORIZATION_URL, null);

    final SettingsModelString tokenUrl = new SettingsModelString(CFGKEY_TOKEN_URL, null);

    final SettingsModelString refreshUrl = new SettingsModelString(CFGKEY_REFRESH_URL, null);

    final SettingsModelString scope = new SettingsModelString(CFGKEY_SCOPE, null);

    private final static String CFGKEY_TOKEN_DATA = "tokenData";

    /**
     * Null means no authorization yet. The token is not in the settings array, so saveSettingsTo
     * and loadValidatedSettingsFrom handle it on their own.
     */
    private OAuthFlow.OAuthData oAuthToken;

    /**
     * All three persistence methods walk this same array. A model added here is saved, validated
     * and loaded together, and a model left out is skipped by all of them.
     */
    private final SettingsModel[] settings = {port, apiKey, apiSecret, authorizationUrl, tokenUrl, refreshUrl, scope};

    /**
     * The endpoints are read from the models at call time, not copied when this object is built,
     * so later edits to the URL models reach every flow created afterwards.
     */
    final OAuth20Flow.OAuth20Api oauthApi = new OAuth20Flow.OAuth20Api(new DefaultApi20() {
        @Override
        protected String getAuthorizationBaseUrl() {
            return authorizationUrl.getStringValue();
        }

        @Override
        public String getAccessTokenEndpoint() {
            return tokenUrl.getStringValue();
        }

        // An empty or null refresh URL falls back to the token endpoint, so with refreshUrl "" a
        // refresh request goes to whatever tokenUrl holds.
        public String getRefreshTokenEndpoint() {
            String refreshUrlValue = refreshUrl.getStringValue();
            if (StringUtils.nullOrEmpty(refreshUrlValue)) {
                return getAccessTokenEndpoint();
            }
            return refreshUrlValue;
        }
    });

    void saveSettingsTo(NodeSettingsWO settings) {
        for (SettingsModel model : this.settings) {
            model.saveSettingsTo(settings);
        }

        // The token entry is only written when a token exists; loading treats an absent entry as
        // no token.
        if (oAuthToken != null) {
            oAuthToken.saveSettings(settings.addNodeSettings(CFGKEY_TOKEN_DATA));
        }
    }

    /**
     * Only the models are checked here; the token data is read and rebuilt only in
     * loadValidatedSettingsFrom.
     */
    void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        for (final SettingsModel model : this.settings) {
            model.validateSettings(settings);
        }
    }

    void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        for (final SettingsModel model : this.settings) {
            model.loadSettingsFrom(settings);
        }

        // The models are loaded first, so the service builder used to rebuild the token carries
        // the freshly loaded key, secret, port and scope. A missing or unreadable token entry
        // resets the token to null instead of failing the whole load.
        try {
            NodeSettingsRO tokenData = settings.getNodeSettings(CFGKEY_TOKEN_DATA);
            oAuthToken = oauthApi.loadSettings(createServiceBuilder(), tokenData);
        } catch (InvalidSettingsException e){
            oAuthToken = null;
        }
    }

    void setOAuthToken(OAuthFlow.OAuthData oAuthToken){
        this.oAuthToken = oAuthToken;
    }

    OAuthFlow.OAuthData getOAuthToken(){
        return oAuthToken;
    }

    /**
     * Each call builds a new flow from the model values as they are at that moment.
     */
    OAuthFlow createFlow() {
        return oauthApi.createFlow(createServiceBuilder());
    }

    private ServiceBuilderCommon createServiceBuilder() {
        ServiceBuilderCommon builder = new ServiceBuilder(apiKey.getStringValue()).apiSecret(apiSecret.getStringValue())
                .callback("http://localhost:" + this.port.getIntValue()).debugStream(new LogOutputStream(LOGGER));

        // The scope is only set when it is non-empty. The builder was created as a ServiceBuilder
        // just above, so the cast holds.
        if(StringUtils.notNullOrEmpty(scope.getStringValue())) {
            builder = ((ServiceBuilder) builder).defaultScope(scope.getStringValue());
        }
        return builder;
    }

    /**
     * Collects every missing required value before failing, so one message lists them all; refresh
     * URL and scope are optional. For example, an empty key and token URL give a message ending in
     * "API Key, Token URL".
     */
    void validateSettingsForAuth() throws InvalidSettingsException {
        List<String> missingInput = new ArrayList<>();
        if (StringUtils.nullOrEmpty(apiKey.getStringValue())) {
            missingInput.add("API Key");
        }
        if (StringUtils.nullOrEmpty(apiSecret.getStringValue())) {
            missingInput.add("API Secret");
        }
        if (StringUtils.nullOrEmpty(authorizationUrl.getStringValue())) {
            missingInput.add("Authorization URL");
        }
        if (StringUtils.nullOrEmpty(tokenUrl.getStringValue())) {
            missingInput.add("Token URL");
        }

        if (!missingInput.isEmpty()) {
            throw new InvalidSettingsException(
                    "The following input for authorizing is missing:\n" + String.join(", ", missingInput));
        }
    }

    /**
     * Copying through a temporary NodeSettings gives the copy its own models and its own token, so
     * overriding values on it leaves this instance as the user entered it. A copy that cannot be
     * loaded back is reported as an IllegalStateException, because the data was just written by
     * saveSettingsTo.
     */
    CustomOAuthNodeSettings createForDialog(CustomOAuthNodeDialog dialog) {
        NodeSettings settingsTemp = new NodeSettings("temp");
        this.saveSettingsTo(settingsTemp);

        CustomOAuthNodeSettings copy = new CustomOAuthNodeSettings();
        try {
            copy.loadValidatedSettingsFrom(settingsTemp);
        } catch (InvalidSettingsException e) {
            throw new IllegalStateException("Could not copy the settings", e);
        }
        // Flow variable values override the copied dialog values.
        dialog.portFv.getVariableValue().ifPresent(value -> copy.port.setIntValue(value.getIntValue()));
        dialog.apiKeyFv.getVariableValue().ifPresent(value -> copy.apiKey.setStringValue(value.getStringValue()));
        dialog.apiSecretFv.getVariableValue().ifPresent(value -> copy.apiSecret.setStringValue(value.getStringValue()));
        dialog.authUrlFv.getVariableValue()
                .ifPresent(value -> copy.authorizationUrl.setStringValue(value.getStringValue()));
        dialog.tokenUrlFv.getVariableValue().ifPresent(value -> copy.tokenUrl.setStringValue(value.getStringValue()));
        dialog.refreshUrlFv.getVariableValue()
                .ifPresent(value -> copy.refreshUrl.setStringValue(value.getStringValue()));
        dialog.scopeFv.getVariableValue().ifPresent(value -> copy.scope.setStringValue(value.getStringValue()));
        return copy;
    }
}
