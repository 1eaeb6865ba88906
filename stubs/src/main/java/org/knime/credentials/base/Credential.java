// Stand-in for the KNIME credentials framework's Credential interface (a KNIME extension class that cannot be had here).
package org.knime.credentials.base;

/**
 * A secret that a credential port carries from one node to the next.
 */
public interface Credential {

	/**
	 * @return a plain name of the kind of credential, for messages
	 */
	String getType();
}
