/*
 * Implements the OAuth 1.0a variant of the browser login. The nested API type builds a flow from a
 * scribejava service builder and declares the token table. getBrowserUrl fetches and stores a
 * request token before returning the provider URL. The local callback server later passes the
 * redirect request to extractToken, which exchanges that request token and the verifier for an
 * access token. The resulting OAuth10aData maps to table cells, flow variables and node settings
 * under shared key names and is never refreshed.
 */
package ws.alnodex.nodes.oauth;

import com.github.scribejava.core.builder.ServiceBuilderCommon;
import com.github.scribejava.core.builder.ServiceBuilderOAuth10a;
import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.eclipse.jetty.server.Request;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

import ws.alnodex.nodes.helper.AlnodexKnimeHelper;

/**
 * OAuth 1.0a handling.
 *
 */
class OAuth10aFlow extends OAuthFlow {

    /**
     * Describes one OAuth 1.0a provider; its identifier is the class name of the wrapped
     * scribejava API, not the display name.
     */
    public static final class OAuth10aApi extends OAuthApiFactoryRegistry.OAuthAPI {

        private final DefaultApi10a api;

        OAuth10aApi(String name, Icon icon, DefaultApi10a api, String websiteUrl, boolean deprecated) {
            super(name, icon, websiteUrl, deprecated);
            this.api = api;
        }

        @Override
        public OAuthFlow createFlow(ServiceBuilderCommon serviceBuilder) {
            // Expects a builder for OAuth 1.0a; any other builder type fails this cast with
            // ClassCastException.
            return new OAuth10aFlow(((ServiceBuilderOAuth10a) serviceBuilder).build(api));
        }

        /**
         * Column order must match OAuth10aData.getCells: access token, token secret, raw response.
         */
        @Override
        public DataTableSpec getSpec() {
            //@formatter:off
            return new DataTableSpecCreator()
                    .addColumns(new DataColumnSpecCreator("accessToken", StringCell.TYPE).createSpec())
                    .addColumns(new DataColumnSpecCreator("accessTokenSecret", StringCell.TYPE).createSpec())
                    .addColumns(new DataColumnSpecCreator("rawResponse", StringCell.TYPE).createSpec())
                    .createSpec();
            //@formatter:on
        }

        /**
         * Reads the three keys written by OAuth10aData.saveSettings, so a missing key raises
         * InvalidSettingsException; the service builder is unused because this data never
         * refreshes.
         */
        @Override
        public OAuthData loadSettings(ServiceBuilderCommon serviceBuilder, NodeSettingsRO tokenSettings) throws InvalidSettingsException {
            String accessToken = tokenSettings.getString("accessToken");
            String accessTokenSecret = tokenSettings.getString(CFGKEY_ACCESS_TOKEN_SECRET);
            String rawResponse = tokenSettings.getString("rawResponse");
            return new OAuth10aData(accessToken, accessTokenSecret, rawResponse);
        }

        @Override
        public String getIdentifier() {
            return api.getClass().getName();
        }
    }

    public static class OAuth10aData implements OAuthData {

        private final String accessToken;

        private final String accessTokenSecret;

        private final String rawResponse;

        private OAuth10aData(String accessToken, String accessTokenSecret, String rawResponse) {
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
            this.rawResponse = rawResponse;
        }

        @Override
        public List<DataCell> getCells() {
            List<DataCell> cells = new ArrayList<>();
            cells.add(AlnodexKnimeHelper.createStringCell(accessToken));
            cells.add(AlnodexKnimeHelper.createStringCell(accessTokenSecret));
            cells.add(AlnodexKnimeHelper.createStringCell(rawResponse));
            return cells;
        }

        @Override
        public List<FlowVariable> getFlowVariables() {
            // Only token and secret become flow variables; the raw response appears in the table
            // and the settings.
            List<FlowVariable> variables = new ArrayList<>();
            variables.add(new FlowVariable("accessToken", accessToken));
            variables.add(new FlowVariable(CFGKEY_ACCESS_TOKEN_SECRET, accessTokenSecret));
            return variables;
        }

        /**
         * There is no refresh step for 1.0a here: the same instance is returned and needsRefresh
         * reports false.
         */
        @Override
        public OAuthData refreshToken() throws Exception {
            return this;
        }

        @Override
        public void saveSettings(NodeSettingsWO tokenSettings) {
            tokenSettings.addString("accessToken", accessToken);
            tokenSettings.addString(CFGKEY_ACCESS_TOKEN_SECRET, accessTokenSecret);
            tokenSettings.addString("rawResponse", rawResponse);
        }

        @Override
        public boolean needsRefresh() {
            return false;
        }

    }

    private static final String CFGKEY_ACCESS_TOKEN_SECRET = "accessTokenSecret";

    private final OAuth10aService service;

    /**
     * Written by getBrowserUrl and read by both token exchange methods, so getBrowserUrl must run
     * first; a second call replaces the token that a callback from the earlier URL would need.
     */
    private OAuth1RequestToken requestToken;

    private OAuth10aFlow(OAuth10aService service) {
        this.service = service;
    }

    @Override
    public String getBrowserUrl() throws Exception {
        requestToken = service.getRequestToken();
        return service.getAuthorizationUrl(requestToken);
    }

    @Override
    public boolean validCallbackResponse(Request request) {
        // Valid only on the root path with oauth_token= anywhere in the query:
        // /?oauth_token=a&oauth_verifier=b matches, /cb?oauth_token=a does not.
        if (request.getHttpURI().getPath().equals("/") && request.getHttpURI().getQuery() != null && request.getHttpURI().getQuery().contains("oauth_token=")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void saveToken(Request request, OAuthNodeSettings nodeSettings) throws Exception {
        // Writes token and secret directly into the node settings models instead of returning a
        // data object, and drops the raw response.
        Map<String, String> params = parseQueryParams(request.getHttpURI().getQuery());
        String verifier = params.get("oauth_verifier");
        OAuth1AccessToken accessToken = service.getAccessToken(requestToken, verifier);
        nodeSettings.accessToken.setStringValue(accessToken.getToken());
        nodeSettings.accessTokenSecret.setStringValue(accessToken.getTokenSecret());
    }

    @Override
    public OAuthData extractToken(Request request) throws Exception {
        Map<String, String> params = parseQueryParams(request.getHttpURI().getQuery());
        String verifier = params.get("oauth_verifier");
        // Synchronous call to the provider's access token endpoint with the stored request token
        // and the verifier taken from the query.
        OAuth1AccessToken accessToken = service.getAccessToken(requestToken, verifier);
        return new OAuth10aData(accessToken.getToken(), accessToken.getTokenSecret(), accessToken.getRawResponse());
    }
}
