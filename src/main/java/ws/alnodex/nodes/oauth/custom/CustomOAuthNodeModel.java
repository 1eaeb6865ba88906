/*
 * Node model for the custom OAuth node, with no input ports and one output table. configure
 * refuses to run until the dialog has stored a token. execute refreshes that token, writes the
 * refreshed data as a single row using the spec from oauthApi, and pushes the token's flow
 * variables. All settings live in one CustomOAuthNodeSettings instance, and the three settings
 * methods delegate to it.
 */
package ws.alnodex.nodes.oauth.custom;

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
import ws.alnodex.nodes.oauth.OAuthFlow;

class CustomOAuthNodeModel extends NodeModel {

	private final CustomOAuthNodeSettings nodeSettings = new CustomOAuthNodeSettings();

	protected CustomOAuthNodeModel() {
		super(0, 1);
	}

	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception {
		// The license check runs first, so if it throws, no token request is made.
		AlnodexPluginActivator.checkLicense();

		exec.setProgress("Refreshing token …");
		// Each execution refreshes the stored token. configure has already thrown if that token is
		// null.
		final OAuthFlow.OAuthData refreshedOAuthData = nodeSettings.getOAuthToken().refreshToken();
		final BufferedDataContainer container = exec.createDataContainer(nodeSettings.oauthApi.getSpec());
		container.addRowToTable(
				new DefaultRow(RowKey.createRowKey(0L), refreshedOAuthData.getCells()));
		container.close();

		// Each variable is pushed with its own VariableType, and the value is read through that
		// same type.
		refreshedOAuthData.getFlowVariables().forEach(variable -> {
			final VariableType<Object> type = variable.getVariableType();
			pushFlowVariable(variable.getName(), type, variable.getValue(type));
		});

		return new BufferedDataTable[]{container.getTable()};
	}

	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {
		if (nodeSettings.getOAuthToken() == null) {
			throw new InvalidSettingsException(
					"Please configure the node and authorize access through the corresponding button.");
		}
		// The output spec comes from oauthApi, the same spec that execute uses for its container.
		return new DataTableSpec[]{nodeSettings.oauthApi.getSpec()};
	}

	@Override
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// Only the token held in settings is checked; saveInternals writes nothing, so no files
		// are read from nodeInternDir.
		if (nodeSettings.getOAuthToken().needsRefresh()) {
			setWarningMessage("The token is expired – please re-execute the node.");
		}
	}

	@Override
	protected void saveInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// nothing.
	}

	@Override
	protected void reset() {
		// do nothing.
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		nodeSettings.saveSettingsTo(settings);
	}

	@Override
	protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
		nodeSettings.validateSettings(settings);
	}

	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		nodeSettings.loadValidatedSettingsFrom(settings);
	}

}
