/*
 * Stand-in for an OAuth 2.0 provider's API description (like scribejava's DropboxApi) for a
 * provider the plug-in authorizes against, which cannot be had here. Its endpoints point at the
 * provider stand-in OAuthProviderServer on this machine, whose base URL is read from the system
 * property "alnodex.oauth.provider" (default http://localhost:8910) each time an endpoint is asked
 * for. Contributed to the extension point ws.alnodex.nodes.oauth.api by stubs/plugin.xml.
 */
package ws.alnodex.stubs.oauth;

import com.github.scribejava.core.builder.api.DefaultApi20;

/**
 * OAuth 2.0 API of the provider stand-in: authorization at {@code <base>/oauth2/authorize}, tokens
 * and refresh at {@code <base>/oauth2/token}; scribejava's defaults otherwise (client credentials
 * as HTTP Basic, JSON token responses, Bearer header).
 */
public class StandInApi20 extends DefaultApi20 {

    /** Only for subclasses; use {@link #instance()}. */
    protected StandInApi20() {
    }

    private static final class InstanceHolder {
        private static final StandInApi20 INSTANCE = new StandInApi20();
    }

    /**
     * Called by the plug-in's extension registry (a public static no-argument method named
     * {@code instance}).
     *
     * @return the single instance
     */
    public static StandInApi20 instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getAccessTokenEndpoint() {
        // Unlike scribejava's DropboxApi, whose endpoints are fixed provider URLs, these endpoints
        // change with the system property.
        return OAuthProviderServer.baseUrl() + "/oauth2/token";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return OAuthProviderServer.baseUrl() + "/oauth2/authorize";
    }
}
