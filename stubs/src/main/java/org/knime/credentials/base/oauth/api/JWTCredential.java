// Stand-in for the KNIME credentials framework's JWTCredential (a KNIME extension class that cannot be had here).
package org.knime.credentials.base.oauth.api;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

import org.knime.credentials.base.Credential;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

/**
 * A JSON Web Token (for example an OAuth access token), with the endpoint it was issued for.
 */
public class JWTCredential implements Credential {

	private final String jwt;
	private final String endpoint;

	/**
	 * @param jwt the token in its compact form (header.payload.signature)
	 * @param endpoint the service endpoint the token was issued for
	 */
	public JWTCredential(final String jwt, final String endpoint) {
		this.jwt = jwt;
		this.endpoint = endpoint;
	}

	/**
	 * @return the token in its compact form
	 */
	public String getJwt() {
		return jwt;
	}

	/**
	 * @return the service endpoint the token was issued for
	 */
	public String getEndpoint() {
		return endpoint;
	}

	/**
	 * @return the token's payload (its claims)
	 * @throws IllegalArgumentException if the token is not a JWT
	 */
	public JsonObject getClaims() {
		final String[] parts = jwt.split("\\.");
		if (parts.length < 2) {
			throw new IllegalArgumentException("Not a JWT: no payload");
		}
		final String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
		try (JsonReader reader = Json.createReader(new StringReader(payload))) {
			return reader.readObject();
		}
	}

	/**
	 * @return when the token expires, from its {@code exp} claim; empty if it has none
	 */
	public Optional<Instant> getExpiresAfter() {
		final JsonNumber exp = getClaims().getJsonNumber("exp");
		return exp == null ? Optional.empty() : Optional.of(Instant.ofEpochSecond(exp.longValue()));
	}

	@Override
	public String getType() {
		return "JWT";
	}
}
