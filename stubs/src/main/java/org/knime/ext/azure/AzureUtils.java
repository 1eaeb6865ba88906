// Stand-in for KNIME's Azure extension: AzureUtils (a KNIME extension class that cannot be had here).
package org.knime.ext.azure;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.knime.credentials.base.Credential;
import org.knime.credentials.base.oauth.api.JWTCredential;
import org.knime.ext.microsoft.authentication.credential.AzureStorageSasUrlCredential;
import org.knime.ext.microsoft.authentication.credential.AzureStorageSharedKeyCredential;

import com.azure.core.http.ProxyOptions;

/**
 * Endpoint and proxy helpers for Azure clients.
 */
public final class AzureUtils {

	private AzureUtils() {
	}

	/**
	 * @return the storage endpoint the credential was made for; for a SAS URL credential the URL with
	 *         its SAS query
	 * @throws IOException if the credential carries no storage endpoint
	 */
	public static String getEndpoint(final Credential credential) throws IOException {
		if (credential instanceof AzureStorageSharedKeyCredential sharedKey) {
			return sharedKey.getEndpoint();
		} else if (credential instanceof AzureStorageSasUrlCredential sasUrl) {
			return sasUrl.getSasUrl();
		} else if (credential instanceof JWTCredential jwt) {
			return jwt.getEndpoint();
		}
		throw new IOException("No Azure storage endpoint in a credential of type "
				+ (credential == null ? null : credential.getType()));
	}

	/**
	 * @return whether the JVM has a proxy configured ({@code https.proxyHost} or {@code http.proxyHost})
	 */
	public static boolean isProxyActive() {
		return proxyHost("https") != null || proxyHost("http") != null;
	}

	/**
	 * @return the JVM's proxy ({@code https.*} preferred over {@code http.*}, with
	 *         {@code http.nonProxyHosts} and {@code <scheme>.proxyUser}/{@code proxyPassword}), or
	 *         null when none is configured
	 */
	public static ProxyOptions loadSystemProxyOptions() {
		final String scheme = proxyHost("https") != null ? "https" : "http";
		final String host = proxyHost(scheme);
		if (host == null) {
			return null;
		}
		final int port = Integer.parseInt(
				System.getProperty(scheme + ".proxyPort", "https".equals(scheme) ? "443" : "80").trim());
		final ProxyOptions options = new ProxyOptions(ProxyOptions.Type.HTTP,
				InetSocketAddress.createUnresolved(host, port));
		final String nonProxyHosts = System.getProperty("http.nonProxyHosts");
		if (nonProxyHosts != null && !nonProxyHosts.isBlank()) {
			options.setNonProxyHosts(nonProxyHosts);
		}
		final String user = System.getProperty(scheme + ".proxyUser");
		if (user != null && !user.isBlank()) {
			options.setCredentials(user, System.getProperty(scheme + ".proxyPassword", ""));
		}
		return options;
	}

	private static String proxyHost(final String scheme) {
		final String host = System.getProperty(scheme + ".proxyHost");
		return host == null || host.isBlank() ? null : host.trim();
	}
}
