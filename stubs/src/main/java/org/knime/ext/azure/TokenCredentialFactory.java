// Stand-in for KNIME's Azure extension: TokenCredentialFactory (a KNIME extension class that cannot be had here).
package org.knime.ext.azure;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.knime.credentials.base.oauth.api.JWTCredential;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;

import reactor.core.publisher.Mono;

/**
 * Turns credentials into Azure SDK token credentials.
 */
public final class TokenCredentialFactory {

	private TokenCredentialFactory() {
	}

	/**
	 * @return a token credential that hands out the JWT, expiring at its {@code exp} claim (or, when it has
	 *         none, a century from now)
	 */
	public static TokenCredential create(final JWTCredential credential) {
		final OffsetDateTime expiresAt = credential.getExpiresAfter().map(exp -> exp.atOffset(ZoneOffset.UTC))
				.orElse(OffsetDateTime.now(ZoneOffset.UTC).plusYears(100));
		final AccessToken token = new AccessToken(credential.getJwt(), expiresAt);
		return new TokenCredential() {
			@Override
			public Mono<AccessToken> getToken(final TokenRequestContext request) {
				return Mono.just(token);
			}

			@Override
			public AccessToken getTokenSync(final TokenRequestContext request) {
				return token;
			}
		};
	}
}
