// Stand-in for KNIME's Microsoft authentication extension: AzureStorageSharedKeyCredential (a KNIME extension class that cannot be had here).
package org.knime.ext.microsoft.authentication.credential;

import org.knime.credentials.base.Credential;

/**
 * A storage account's name and shared key, with the account's blob endpoint.
 */
public class AzureStorageSharedKeyCredential implements Credential {

	private final String endpoint;
	private final String storageAccountName;
	private final String sharedKey;

	/**
	 * @param endpoint the account's blob service endpoint
	 * @param storageAccountName the account name
	 * @param sharedKey the account key (Base64)
	 */
	public AzureStorageSharedKeyCredential(final String endpoint, final String storageAccountName,
			final String sharedKey) {
		this.endpoint = endpoint;
		this.storageAccountName = storageAccountName;
		this.sharedKey = sharedKey;
	}

	/**
	 * @return the account's blob service endpoint
	 */
	public String getEndpoint() {
		return endpoint;
	}

	public String getStorageAccountName() {
		return storageAccountName;
	}

	public String getSharedKey() {
		return sharedKey;
	}

	@Override
	public String getType() {
		return "Azure Storage shared key";
	}
}
