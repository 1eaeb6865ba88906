/*
 * Stand-in for an OAuth 1.0a provider's API description (like scribejava's TwitterApi) for a
 * provider the plug-in authorizes against, which cannot be had here. Its endpoints point at the
 * provider stand-in OAuthProviderServer on this machine, whose base URL is read from the system
 * property "alnodex.oauth.provider" (default http://localhost:8910) each time an endpoint is asked
 * for. Contributed to the extension point ws.alnodex.nodes.oauth.api by stubs/plugin.xml.
 */
package ws.alnodex.stubs.oauth;

import com.github.scribejava.core.builder.api.DefaultApi10a;

/**
 * OAuth 1.0a API of the provider stand-in: request token at {@code <base>/oauth1/request_token},
 * user authorization at {@code <base>/oauth1/authorize}, access token at
 * {@code <base>/oauth1/access_token}; scribejava's defaults otherwise (POST, HMAC-SHA1, signature in
 * the Authorization header).
 */
public class StandInApi10a extends DefaultApi10a {

    /** Only for subclasses; use {@link #instance()}. */
    protected StandInApi10a() {
    }

    private static final class InstanceHolder {
        private static final StandInApi10a INSTANCE = new StandInApi10a();
    }

    /**
     * Called by the plug-in's extension registry (a public static no-argument method named
     * {@code instance}).
     *
     * @return the single instance
     */
    public static StandInApi10a instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getRequestTokenEndpoint() {
        // Unlike scribejava's TwitterApi, whose endpoints are fixed provider URLs, these endpoints
        // follow the current system property.
        return OAuthProviderServer.baseUrl() + "/oauth1/request_token";
    }

    @Override
    public String getAccessTokenEndpoint() {
        return OAuthProviderServer.baseUrl() + "/oauth1/access_token";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return OAuthProviderServer.baseUrl() + "/oauth1/authorize";
    }
}
