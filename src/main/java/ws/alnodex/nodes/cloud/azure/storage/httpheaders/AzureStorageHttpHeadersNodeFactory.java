package ws.alnodex.nodes.cloud.azure.storage.httpheaders;

import org.knime.core.node.NodeDialogPane;

import ws.alnodex.nodes.DefaultNodeFactory;

/**
 * <code>NodeFactory</code> for the Azure Storage HTTP headers node.
 * Sets HTTP headers on blobs in a container whose names match a regex pattern.
 *
 */
public class AzureStorageHttpHeadersNodeFactory extends DefaultNodeFactory<AzureStorageHttpHeadersNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public AzureStorageHttpHeadersNodeModel createNodeModel() {
        // Each call returns a fresh model, so every node instance has its own settings.
        return new AzureStorageHttpHeadersNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NodeDialogPane createNodeDialogPane() {
        // A new dialog per call, built on its own settings instance.
        return new AzureStorageHttpHeadersNodeDialog();
    }

}
