/*
 * Sets HTTP headers on every blob in a container whose name fully matches a regular expression,
 * and outputs one row per matching blob. execute builds a blob service client from the incoming
 * credential, lists the container, and compares each matching blob's current properties with the
 * configured header settings. It writes the merged header set back only when a value changed.
 * createSpec is used by both configure and execute, so the announced table spec and the produced
 * table agree. Settings are held in one shared settings object that the save, validate and load
 * calls delegate to, and no internal state is persisted.
 */
package ws.alnodex.nodes.cloud.azure.storage.httpheaders;

import com.azure.core.http.policy.TimeoutPolicy;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.util.HttpClientOptions;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.regex.Pattern;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.credentials.base.Credential;
import org.knime.credentials.base.CredentialPortObject;
import org.knime.credentials.base.oauth.api.JWTCredential;
import org.knime.ext.azure.AzureUtils;
import org.knime.ext.azure.TokenCredentialFactory;
import org.knime.ext.microsoft.authentication.credential.AzureStorageSasUrlCredential;
import org.knime.ext.microsoft.authentication.credential.AzureStorageSharedKeyCredential;

import ws.alnodex.nodes.helper.AlnodexKnimeHelper;

/**
 * Node model which sets the configured HTTP headers on all blobs of a container
 * whose names match the file name pattern, and outputs the resulting headers.
 *
 */
class AzureStorageHttpHeadersNodeModel extends NodeModel {

	/**
	 * The model reads these values only in execute; the three settings callbacks below delegate to
	 * this object, so it carries the last loaded configuration.
	 */
	private final AzureStorageHttpHeadersNodeSettings nodeSettings = new AzureStorageHttpHeadersNodeSettings();

	/**
	 * Constructor for the node model.
	 */
	protected AzureStorageHttpHeadersNodeModel() {
		// One credential input port and one data table output port.
		super(new PortType[] { CredentialPortObject.TYPE }, new PortType[] { BufferedDataTable.TYPE });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		// The output spec does not depend on the input, so it is known before execution and is the
		// same one execute fills.
		return new PortObjectSpec[] { createSpec() };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
		final CredentialPortObject portObject = (CredentialPortObject) inObjects[0];
		final Credential credential = portObject.getCredential(Credential.class).get();

		final BlobServiceClient blobServiceClient = createServiceClient(credential);

		final BlobContainerClient blobContainerClient = blobServiceClient
				.getBlobContainerClient(nodeSettings.blobContainerName.getStringValue());

		// matches() requires the whole blob name to match, so the pattern "data" does not select
		// "data.csv", while the default ".*" selects every blob.
		final Pattern pattern = Pattern.compile(nodeSettings.fileNamePattern.getStringValue());
		// The PagedIterable fetches further listing pages from the service as the loop advances.
		final PagedIterable<BlobItem> blobs = blobContainerClient.listBlobs();
		final BufferedDataContainer outputContainer = exec.createDataContainer(createSpec());

		long rowCount = 0;
		for (final BlobItem blob : blobs) {
			final String blobName = blob.getName();
			final BlobClient blobClient = blobContainerClient.getBlobClient(blobName);

			exec.setProgress("Processing " + blobName);

			// Current properties supply the existing header values that applySetting keeps for
			// inactive headers and compares against for active ones.
			BlobProperties properties = blobClient.getProperties();
			if (pattern.matcher(blobName).matches()) {
				// Every header field is filled, because setHttpHeaders replaces the blob's whole
				// header set and any field left null would be cleared on the blob.
				BlobHttpHeaders headers = new BlobHttpHeaders();
				boolean modified = false;

				// Using |= rather than || makes every applySetting call run, so each header field
				// is filled even after an earlier one already reported a change.
				modified |= nodeSettings.contentLanguage.applySetting(properties.getContentLanguage(), headers::setContentLanguage);
				modified |= nodeSettings.contentType.applySetting(properties.getContentType(), headers::setContentType);
				modified |= nodeSettings.cacheControl.applySetting(properties.getCacheControl(), headers::setCacheControl);
				modified |= nodeSettings.contentDisposition.applySetting(properties.getContentDisposition(), headers::setContentDisposition);
				modified |= nodeSettings.contentEncoding.applySetting(properties.getContentEncoding(), headers::setContentEncoding);

				// The stored MD5 is carried over so that writing the headers does not erase it.
				headers.setContentMd5(properties.getContentMd5());

				// The write request is sent only when at least one active header differs;
				// unchanged blobs still get an output row with Modified false.
				if (modified) {
					blobClient.setHttpHeaders(headers);
				}

				// Cells follow the column order of createSpec and show the merged headers. The row
				// key comes from rowCount, which counts every listed blob, so with blobs a, b, c
				// and only a and c matching, the keys are Row0 and Row2.
				outputContainer.addRowToTable(new DefaultRow(RowKey.createRowKey(rowCount), new DataCell[]{
						new StringCell(blobName),
						AlnodexKnimeHelper.createStringCell(headers.getContentLanguage()),
						AlnodexKnimeHelper.createStringCell(headers.getContentType()),
						AlnodexKnimeHelper.createStringCell(headers.getCacheControl()),
						AlnodexKnimeHelper.createStringCell(headers.getContentDisposition()),
						AlnodexKnimeHelper.createStringCell(headers.getContentEncoding()),
						BooleanCell.BooleanCellFactory.create(modified),
				}));
			}
			// Incremented for every listed blob, matching or not.
			++rowCount;
		}
		outputContainer.close();

		// Return the output data
		return new PortObject[]{outputContainer.getTable()};
	}

	/**
	 * Column order here must stay in step with the cell order built in execute.
	 */
	private static DataTableSpec createSpec() {
		return new DataTableSpecCreator() //
				.addColumns(new DataColumnSpecCreator("Blob Name", StringCell.TYPE).createSpec()) //
				.addColumns(new DataColumnSpecCreator("Content-Language", StringCell.TYPE).createSpec()) //
				.addColumns(new DataColumnSpecCreator("Content-Type", StringCell.TYPE).createSpec()) //
				.addColumns(new DataColumnSpecCreator("Cache-Control", StringCell.TYPE).createSpec()) //
				.addColumns(new DataColumnSpecCreator("Content-Disposition", StringCell.TYPE).createSpec()) //
				.addColumns(new DataColumnSpecCreator("Content-Encoding", StringCell.TYPE).createSpec()) //
				.addColumns(new DataColumnSpecCreator("Modified", BooleanCell.TYPE).createSpec()) //
				.createSpec();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// Nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// Nothing
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		nodeSettings.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		nodeSettings.validateSettings(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		nodeSettings.loadValidatedSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// Nothing
	}

	/**
	 * Picks the authentication from the credential's runtime type. A shared key credential becomes
	 * account name plus key, a SAS URL credential sets no separate credential on the builder, and
	 * a JWT credential becomes a token credential; any other type throws. Each request gets a 30
	 * second timeout policy.
	 */
	private static BlobServiceClient createServiceClient(final Credential credential) throws IOException {
		final BlobServiceClientBuilder builder = new BlobServiceClientBuilder()
				.endpoint(AzureUtils.getEndpoint(credential))
				.addPolicy(new TimeoutPolicy(Duration.ofSeconds(30)));

		if (credential instanceof AzureStorageSharedKeyCredential sharedKeyCred) {
			builder.credential(new StorageSharedKeyCredential(
					sharedKeyCred.getStorageAccountName(), sharedKeyCred.getSharedKey()
			));
		} else if (!(credential instanceof AzureStorageSasUrlCredential)) {
			// Reached for every credential that is neither a shared key nor a SAS URL credential.
			if (credential instanceof final JWTCredential jwtCredential) {
				builder.credential(TokenCredentialFactory.create(jwtCredential));
			} else {
				throw new UnsupportedOperationException("Unsupported credential type " + credential.getType());
			}
		}

		// System proxy settings are applied to the HTTP client only when a proxy is active.
		if (AzureUtils.isProxyActive()) {
			final HttpClientOptions clientOptions = new HttpClientOptions();
			clientOptions.setProxyOptions(AzureUtils.loadSystemProxyOptions());
			builder.clientOptions(clientOptions);
		}

		return builder.buildClient();
	}

}
