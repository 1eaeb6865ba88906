package ws.alnodex.nodes.oauth;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.knime.core.data.DataCell;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * One authorization in the browser: the URL to open, and the callback that the provider redirects
 * to, from which the token is obtained.
 */
public abstract class OAuthFlow {

    /**
     * A token obtained through a flow, as it is output and stored.
     */
    public interface OAuthData {

        /**
         * @return The cells of the output row, matching the API's spec.
         */
        List<DataCell> getCells();

        List<FlowVariable> getFlowVariables();

        /**
         * @return A token with a new access token, or this one when it cannot be refreshed.
         */
        OAuthData refreshToken() throws Exception;

        /**
         * Writes the token into the given settings so it can be restored later.
         */
        void saveSettings(NodeSettingsWO tokenSettings);

        /**
         * Tells whether the token should be refreshed before use.
         */
        boolean needsRefresh();
    }

    /**
     * @return The provider's authorization URL to open in the browser.
     */
    public abstract String getBrowserUrl() throws Exception;

    /**
     * @return Whether the request is the provider's callback for this flow.
     */
    public abstract boolean validCallbackResponse(Request request);

    /**
     * Obtains the token for the callback and stores it in the settings of the deprecated OAuth node.
     */
    public abstract void saveToken(Request request, OAuthNodeSettings nodeSettings) throws Exception;

    /**
     * Obtains the token for the callback.
     */
    public abstract OAuthData extractToken(Request request) throws Exception;

    /**
     * Decodes a URL query such as {@code code=a%2Fb&state=x} into its parameters; a parameter
     * without a value maps to an empty string.
     *
     * @param query The query, may be null.
     */
    protected static Map<String, String> parseQueryParams(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            // split drops trailing empty strings, so "a=1&" yields one entry; an empty pair in the
            // middle, as in "a&&b", maps "" to "".
            for (String pair : query.split("&")) {
                // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // A repeated name keeps its last value, e.g. "x=1&x=2" gives x=2; URLDecoder also
                // turns '+' into a space.
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
