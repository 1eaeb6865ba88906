/*
 * Implements the OAuth 2.0 authorization code variant of the browser login. getBrowserUrl creates
 * a random state value and builds the provider URL from it. When the local callback server
 * receives a request on the root path carrying code=, extractToken or saveToken first compares the
 * returned state with the stored one and then exchanges the code for tokens. OAuth20Data holds the
 * result as an immutable value that maps to seven table columns, flow variables and node settings,
 * and it can produce a new value through the service's refresh call. Expiry is kept as seconds
 * plus an absolute timestamp string, with -1 and null meaning the provider gave no lifetime.
 */
package ws.alnodex.nodes.oauth;

import com.github.scribejava.core.builder.ServiceBuilderCommon;
import com.github.scribejava.core.builder.ServiceBuilderOAuth20;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

import org.eclipse.jetty.server.Request;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.DataType;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.time.zoneddatetime.ZonedDateTimeCellFactory;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

import ws.alnodex.nodes.StringUtils;
import ws.alnodex.nodes.helper.AlnodexKnimeHelper;

/**
 * OAuth 2.0 handling.
 *
 */
public class OAuth20Flow extends OAuthFlow {

    /**
     * Describes one OAuth 2.0 provider and creates its flows; the identifier is the class name of
     * the wrapped scribejava API.
     */
    public static final class OAuth20Api extends OAuthApiFactoryRegistry.OAuthAPI {

        private final DefaultApi20 api;

        OAuth20Api(String name, Icon icon, DefaultApi20 api, String websiteUrl, boolean deprecated) {
            super(name, icon, websiteUrl, deprecated);
            this.api = api;
        }

        /**
         * Create an API without further meta information.
         *
         * @param api the OAuth API
         */
        public OAuth20Api(DefaultApi20 api) {
            // Passes null name, icon and website URL and marks the entry as not deprecated, so
            // only the API itself carries information.
            super(null, null, null, false);
            this.api = api;
        }

        @Override
        public OAuthFlow createFlow(ServiceBuilderCommon serviceBuilder) {
            // The builder must be an OAuth 2.0 builder, otherwise this cast throws
            // ClassCastException.
            return new OAuth20Flow(((ServiceBuilderOAuth20) serviceBuilder).build(api));
        }

        /**
         * Seven columns in the order getCells fills them; expiresIn and expiresAt become missing
         * cells when no lifetime is known.
         */
        @Override
        public DataTableSpec getSpec() {
            //@formatter:off
            return new DataTableSpecCreator()
                .addColumns(new DataColumnSpecCreator("accessToken", StringCell.TYPE).createSpec())
                .addColumns(new DataColumnSpecCreator("refreshToken", StringCell.TYPE).createSpec())
                .addColumns(new DataColumnSpecCreator("scope", StringCell.TYPE).createSpec())
                .addColumns(new DataColumnSpecCreator("tokenType", StringCell.TYPE).createSpec())
                .addColumns(new DataColumnSpecCreator("expiresIn", IntCell.TYPE).createSpec())
                .addColumns(new DataColumnSpecCreator("expiresAt", ZonedDateTimeCellFactory.TYPE).createSpec())
                .addColumns(new DataColumnSpecCreator("rawResponse", StringCell.TYPE).createSpec())
                .createSpec();
            //@formatter:on
        }

        @Override
        public OAuthData loadSettings(ServiceBuilderCommon serviceBuilder, NodeSettingsRO tokenSettings) throws InvalidSettingsException {
            String accessToken = tokenSettings.getString("accessToken");
            String refreshToken = tokenSettings.getString(CFGKEY_REFRESH_TOKEN);
            String scope = tokenSettings.getString(CFGKEY_SCOPE);
            // Settings store the token type under the key type, while the table column and flow
            // variable use tokenType.
            String tokenType = tokenSettings.getString(CFGKEY_TYPE);
            int expiresIn = tokenSettings.getInt(CFGKEY_EXPIRES_IN);
            String expiresAt = tokenSettings.getString(CFGKEY_EXPIRES_AT);
            String rawResponse = tokenSettings.getString("rawResponse");
            // A new flow is built from the builder so the loaded data can call the refresh
            // endpoint later; its state is null, which matters only for checkState, not for
            // refreshing.
            return new OAuth20Data(accessToken, refreshToken, scope, tokenType, expiresIn, expiresAt, rawResponse, (OAuth20Flow) createFlow(serviceBuilder));
        }

        @Override
        public String getIdentifier() {
            return api.getClass().getName();
        }
    }

    public static class OAuth20Data implements OAuthData {

        private final String accessToken;

        private final String refreshToken;

        private final String scope;

        private final String tokenType;

        /**
         * -1 when the provider reported no lifetime; getCells and getFlowVariables test for
         * exactly this value.
         */
        private final int expiresIn;

        /**
         * Zoned timestamp in the form written by ZonedDateTime.toString, or null when no lifetime
         * is known; needsRefresh parses it back.
         */
        private final String expiresAt;

        private final String rawResponse;

        /**
         * Supplies the service used by refreshToken.
         */
        private final OAuth20Flow flow;

        private OAuth20Data(String accessToken, String refreshToken, String scope, String tokenType, int expiresIn, String expiresAt, String rawResponse, OAuth20Flow flow) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.scope = scope;
            this.tokenType = tokenType;
            this.expiresIn = expiresIn;
            this.expiresAt = expiresAt;
            this.flow = flow;
            this.rawResponse = rawResponse;
        }

        @Override
        public List<DataCell> getCells() {
            List<DataCell> cells = new ArrayList<>();
            cells.add(AlnodexKnimeHelper.createStringCell(accessToken));
            cells.add(AlnodexKnimeHelper.createStringCell(refreshToken));
            cells.add(AlnodexKnimeHelper.createStringCell(scope));
            cells.add(AlnodexKnimeHelper.createStringCell(tokenType));
            // With expiresIn 3600 this adds IntCell 3600 and a timestamp cell; with -1 it adds two
            // missing cells, so the row always has seven cells to match the spec.
            if (expiresIn == -1) {
                cells.add(DataType.getMissingCell());
                cells.add(DataType.getMissingCell());
            } else {
                cells.add(new IntCell(expiresIn));
                cells.add(ZonedDateTimeCellFactory.create(expiresAt));
            }
            cells.add(AlnodexKnimeHelper.createStringCell(rawResponse));
            return cells;
        }

        @Override
        public List<FlowVariable> getFlowVariables() {
            List<FlowVariable> variables = new ArrayList<>();
            variables.add(new FlowVariable("accessToken", accessToken));
            variables.add(new FlowVariable(CFGKEY_REFRESH_TOKEN, refreshToken));
            variables.add(new FlowVariable(CFGKEY_SCOPE, scope));
            variables.add(new FlowVariable("tokenType", tokenType));
            // Expiry variables are added only when known, so the list holds five or seven
            // variables.
            if (expiresIn != -1) {
                variables.add(new FlowVariable(CFGKEY_EXPIRES_IN, expiresIn));
                variables.add(new FlowVariable(CFGKEY_EXPIRES_AT, expiresAt));
            }
            variables.add(new FlowVariable("rawResponse", rawResponse));
            return variables;
        }

        @Override
        public OAuthData refreshToken() throws Exception {
            // Without a refresh token nothing can be renewed, so the same data is returned and the
            // caller keeps the old access token.
            if (StringUtils.nullOrEmpty(refreshToken)) {
                return this;
            } else {
                // Keeps the old refresh token, scope and type and takes only the new access token,
                // lifetime and raw response from the result; the expiry timestamp is recomputed
                // from the current time.
                OAuth2AccessToken accessTokenResult = flow.service.refreshAccessToken(refreshToken);
                Integer expiresInOrNull = accessTokenResult.getExpiresIn();
                return new OAuth20Data(accessTokenResult.getAccessToken(), refreshToken, scope, tokenType, Optional.ofNullable(expiresInOrNull).orElse(-1), createExpiresAtStringOrNull(expiresInOrNull), accessTokenResult.getRawResponse(), flow);
            }
        }

        @Override
        public void saveSettings(NodeSettingsWO tokenSettings) {
            tokenSettings.addString("accessToken", accessToken);
            tokenSettings.addString(CFGKEY_REFRESH_TOKEN, refreshToken);
            tokenSettings.addString(CFGKEY_SCOPE, scope);
            tokenSettings.addString(CFGKEY_TYPE, tokenType);
            // The -1 marker is saved as is, so loadSettings restores the unknown-lifetime case and
            // getCells again emits missing cells.
            tokenSettings.addInt(CFGKEY_EXPIRES_IN, expiresIn);
            tokenSettings.addString(CFGKEY_EXPIRES_AT, expiresAt);
            tokenSettings.addString("rawResponse", rawResponse);
        }

        @Override
        public boolean needsRefresh() {
            // No known lifetime means the token is treated as never expiring.
            if (expiresAt == null) {
                return false;
            } else {
                // Parses the string from createExpiresAtStringOrNull and reports true only once
                // that instant lies strictly before the current time.
                ZonedDateTime expiresAtDateTime = ZonedDateTime.parse(expiresAt);
                return expiresAtDateTime.isBefore(ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()));
            }
        }

    }

    private static final String CFGKEY_REFRESH_TOKEN = "refreshToken";

    private static final String CFGKEY_SCOPE = "scope";

    private static final String CFGKEY_TYPE = "type";

    private static final String CFGKEY_EXPIRES_IN = "expiresIn";

    private static final String CFGKEY_EXPIRES_AT = "expiresAt";

    /**
     * Shared by all flows; supplies the random bytes for the state value.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final OAuth20Service service;

    /**
     * Set by getBrowserUrl and compared in checkState; null until a browser URL has been
     * requested, which makes any callback fail the check.
     */
    private String state;

    private OAuth20Flow(OAuth20Service service) {
        this.service = service;
    }

    @Override
    public String getBrowserUrl() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters without padding, so the
        // value fits a query parameter unescaped.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        state = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        return service.getAuthorizationUrl(state);
    }

    private void checkState(Map<String, String> params) {
        String expected = state;
        // A missing state parameter, a different one, or a flow that never produced a URL all
        // raise IllegalStateException before the code is exchanged; LocalOAuthServer.receivedCode
        // reports this as a status message.
        if (expected == null || !expected.equals(params.get("state"))) {
            throw new IllegalStateException("The state parameter of the callback does not match the authorization request");
        }
    }

    @Override
    public boolean validCallbackResponse(Request request) {
        // Only root-path requests whose query contains code= count as callbacks; a request like
        // /?error=access_denied falls to the server's error branch instead.
        if (request.getHttpURI().getPath().equals("/") && request.getHttpURI().getQuery() != null && request.getHttpURI().getQuery().contains("code=")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void saveToken(Request request, OAuthNodeSettings nodeSettings) throws Exception {
        Map<String, String> params = parseQueryParams(request.getHttpURI().getQuery());
        checkState(params);
        String code = params.get("code");
        // Exchanges the one-time code at the provider's token endpoint; the state check above must
        // pass first.
        OAuth2AccessToken accessTokenResult = service.getAccessToken(code);
        nodeSettings.accessToken.setStringValue(accessTokenResult.getAccessToken());
        nodeSettings.refreshToken.setStringValue(accessTokenResult.getRefreshToken());
        nodeSettings.scope.setStringValue(accessTokenResult.getScope());
        nodeSettings.tokenType.setStringValue(accessTokenResult.getTokenType());
        Integer expiresInOrNull = accessTokenResult.getExpiresIn();
        // Unlike extractToken, this path writes no expiry timestamp and keeps no raw response.
        nodeSettings.expiresIn.setIntValue(Optional.ofNullable(expiresInOrNull).orElse(-1));
    }

    @Override
    public OAuth20Data extractToken(Request request) throws Exception {
        Map<String, String> params = parseQueryParams(request.getHttpURI().getQuery());
        checkState(params);
        String code = params.get("code");
        OAuth2AccessToken accessTokenResult = service.getAccessToken(code);
        Integer expiresInOrNull = accessTokenResult.getExpiresIn();
        // Passing this flow into the data lets later refreshToken calls use the same service.
        return new OAuth20Data(accessTokenResult.getAccessToken(), accessTokenResult.getRefreshToken(), accessTokenResult.getScope(), accessTokenResult.getTokenType(), Optional.ofNullable(expiresInOrNull).orElse(-1), createExpiresAtStringOrNull(expiresInOrNull), accessTokenResult.getRawResponse(), this);
    }

    /**
     * Turns a lifetime in seconds into an absolute timestamp string: 3600 gives the current
     * instant plus one hour in the system time zone, and null gives null.
     */
    private static String createExpiresAtStringOrNull(Integer expiresInSecondsOrNull) {
        if (expiresInSecondsOrNull == null) {
            return null;
        } else {
            return ZonedDateTime.ofInstant(Instant.now().plus(expiresInSecondsOrNull, ChronoUnit.SECONDS), ZoneId.systemDefault()).toString();
        }
    }

}
