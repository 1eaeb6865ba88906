// Stand-in for the KNIME credentials framework's CredentialPortObject (a KNIME extension class that cannot be had here).
package org.knime.credentials.base;

import java.util.Optional;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortType;

/**
 * Port object that carries one credential.
 */
public class CredentialPortObject implements PortObject {

	public static final PortType TYPE = new PortType(CredentialPortObject.class);

	private final Credential credential;

	/**
	 * @param credential the credential to carry, or null for a port that carries none
	 */
	public CredentialPortObject(final Credential credential) {
		this.credential = credential;
	}

	/**
	 * @return the credential if there is one and it is of the given type, otherwise empty
	 */
	public <T extends Credential> Optional<T> getCredential(final Class<T> type) {
		return Optional.ofNullable(credential).filter(type::isInstance).map(type::cast);
	}

	@Override
	public String toString() {
		return "Credential: " + (credential == null ? "none" : credential.getType());
	}
}
