// Stand-in for KNIME's Microsoft authentication extension: AzureStorageSasUrlCredential (a KNIME extension class that cannot be had here).
package org.knime.ext.microsoft.authentication.credential;

import org.knime.credentials.base.Credential;

/**
 * A storage URL whose query carries a shared access signature (SAS).
 */
public class AzureStorageSasUrlCredential implements Credential {

	private final String sasUrl;

	/**
	 * @param sasUrl the URL with its SAS query
	 */
	public AzureStorageSasUrlCredential(final String sasUrl) {
		this.sasUrl = sasUrl;
	}

	/**
	 * @return the URL with its SAS query
	 */
	public String getSasUrl() {
		return sasUrl;
	}

	@Override
	public String getType() {
		return "Azure Storage SAS URL";
	}
}
