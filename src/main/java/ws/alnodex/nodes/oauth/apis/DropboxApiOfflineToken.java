package ws.alnodex.nodes.oauth.apis;

import com.github.scribejava.apis.DropboxApi;

/**
 * Version of the Dropbox API that requests access tokens for offline access.
 * <p>
 * This works by adding the value <tt>token_access_type=offline</tt> to the authorization URL.
 * </p>
 */
public class DropboxApiOfflineToken extends DropboxApi {

	/**
	 * The holder class is loaded only on the first call to instance(), which creates the single
	 * instance lazily without locking.
	 */
	private static class InstanceHolder {
		private static final DropboxApiOfflineToken INSTANCE = new DropboxApiOfflineToken();
	}

	public static DropboxApi instance() {
		return InstanceHolder.INSTANCE;
	}
	
	private DropboxApiOfflineToken() {
	}
	
	/**
	 * The fixed query parameter asks for an offline token, so the authorization response can carry
	 * a refresh token.
	 */
	@Override
	protected String getAuthorizationBaseUrl() {
		return "https://www.dropbox.com/oauth2/authorize?token_access_type=offline";
	}

}
