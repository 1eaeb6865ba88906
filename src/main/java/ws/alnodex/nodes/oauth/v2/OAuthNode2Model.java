/*
 * Node model with no inputs and one output table. configure requires a stored token and resolves
 * the API from the settings to get the output spec. execute checks the license, refreshes the
 * stored token, writes the refreshed token's cells as a single row under that spec, and pushes the
 * token's flow variables. Settings persistence goes through OAuthNode2Settings, the same class the
 * dialog edits.
 */
package ws.alnodex.nodes.oauth.v2;

import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.VariableType;

import ws.alnodex.nodes.AlnodexPluginActivator;
import ws.alnodex.nodes.oauth.OAuthApiFactoryRegistry;
import ws.alnodex.nodes.oauth.OAuthFlow;

class OAuthNode2Model extends NodeModel {

    private final OAuthNode2Settings nodeSettings;

    protected OAuthNode2Model() {
        // Zero input ports and one output port.
        super(0, 1);

        nodeSettings = new OAuthNode2Settings();
    }

    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
        throws Exception {

        // Runs before the token is refreshed, so nothing is requested from the provider until it
        // passes.
        AlnodexPluginActivator.checkLicense();

        exec.setProgress("Refreshing token …");
        // configure has already rejected a null token. The refreshed data only reaches the output
        // table and the flow variables; nodeSettings keeps the token it had.
        final OAuthFlow.OAuthData refreshedOAuthData = nodeSettings.getOAuthToken().refreshToken();

        final BufferedDataContainer container = exec.createDataContainer(nodeSettings.getAPI().getSpec());
        // The single row gets the key "Row0" and holds the cells of the refreshed token.
        container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), refreshedOAuthData.getCells()));
        container.close();

        // push the refreshed token data as flow variables
        refreshedOAuthData.getFlowVariables().forEach(variable -> {
            // Each variable's value is pushed with its own type.
            final VariableType<Object> type = variable.getVariableType();
            pushFlowVariable(variable.getName(), type, variable.getValue(type));
        });

        return new BufferedDataTable[] { container.getTable() };
    }

    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Without a token the node cannot be configured, and the message points the user to the
        // dialog's authorize button.
        if (nodeSettings.getOAuthToken() == null) {
            throw new InvalidSettingsException(
                "Please configure the node and authorize access through the corresponding button.");
        }
        final OAuthApiFactoryRegistry.OAuthAPI api;
        try {
            // An API that cannot be resolved from the settings shows up as a configuration error
            // instead of a runtime exception.
            api = nodeSettings.getAPI();
        } catch (final IllegalArgumentException e) {
            throw new InvalidSettingsException(e.getMessage());
        }
        return new DataTableSpec[] { api.getSpec() };
    }

    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
        throws IOException, CanceledExecutionException {

        // After a workflow is loaded, an expired token only causes a warning; the refresh itself
        // happens in execute.
        if (nodeSettings.getOAuthToken().needsRefresh()) {
            setWarningMessage("The token is expired – please re-execute the node.");
        }
    }

    /**
     * Nothing is written here; the token is kept in the node settings instead.
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
        throws IOException, CanceledExecutionException {

    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        nodeSettings.saveSettingsTo(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        nodeSettings.validateSettings(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        nodeSettings.loadValidatedSettingsFrom(settings);
    }

    @Override
    protected void reset() {

    }
}
