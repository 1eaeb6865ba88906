// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): how the host stand-in
// gets the input of a credential port, from a properties file.
package org.knime.core.node;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.knime.credentials.base.CredentialPortObject;
import org.knime.credentials.base.oauth.api.JWTCredential;
import org.knime.ext.microsoft.authentication.credential.AzureStorageSasUrlCredential;
import org.knime.ext.microsoft.authentication.credential.AzureStorageSharedKeyCredential;

/**
 * Reads a credential port's input from a properties file (UTF-8) that names the credential type and its
 * fields:
 * <ul>
 * <li>{@code type=sharedKey} with {@code endpoint}, {@code accountName}, {@code sharedKey}</li>
 * <li>{@code type=sasUrl} with {@code sasUrl}</li>
 * <li>{@code type=jwt} with {@code endpoint}, {@code jwt}</li>
 * </ul>
 */
public final class HostCredentials {

	private HostCredentials() {
	}

	/**
	 * @throws IOException if the file cannot be read, names no known type or lacks a field
	 */
	public static CredentialPortObject read(final Path file) throws IOException {
		final Properties p = new Properties();
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			p.load(reader);
		}
		final String type = get(p, "type", file);
		switch (type) {
		case "sharedKey":
			return new CredentialPortObject(new AzureStorageSharedKeyCredential(get(p, "endpoint", file),
					get(p, "accountName", file), get(p, "sharedKey", file)));
		case "sasUrl":
			return new CredentialPortObject(new AzureStorageSasUrlCredential(get(p, "sasUrl", file)));
		case "jwt":
			return new CredentialPortObject(new JWTCredential(get(p, "jwt", file), get(p, "endpoint", file)));
		default:
			throw new IOException("Unknown credential type '" + type + "' in " + file
					+ " (expected sharedKey, sasUrl or jwt)");
		}
	}

	private static String get(final Properties p, final String key, final Path file) throws IOException {
		final String value = p.getProperty(key);
		if (value == null || value.isBlank()) {
			throw new IOException("Missing '" + key + "' in credential file " + file);
		}
		return value.trim();
	}
}
