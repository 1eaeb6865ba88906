/*
 * Source node with no input and one output table that carries a single row of the token values the
 * dialog saved into its settings. The same values are pushed as flow variables under the column
 * names. configure refuses to run until an access token is stored. Nothing is kept as internals;
 * all state travels through OAuthNodeSettings.
 */
package ws.alnodex.nodes.oauth;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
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

import ws.alnodex.nodes.AlnodexPluginActivator;
import ws.alnodex.nodes.StringUtils;
import ws.alnodex.nodes.helper.AlnodexKnimeHelper;

/**
 * <p>
 * Node model of the "OAuth" node.
 * </p>
 *
 */
@Deprecated
class OAuthNodeModel extends NodeModel {

    /**
     * Filled only by loadValidatedSettingsFrom. The token fields come from the dialog's
     * authorization, not from user input.
     */
    private final OAuthNodeSettings nodeSettings = new OAuthNodeSettings();

    /**
     * Constructor for the node model.
     */
    protected OAuthNodeModel() {
        // Zero input ports and one output port.
        super(0, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {
        // Checked before anything is built, so if it fails there is no table and no flow
        // variables.
        AlnodexPluginActivator.checkLicense();

        // Uses the same spec that configure returns, so the output matches what downstream nodes
        // were configured with.
        BufferedDataContainer container = exec.createDataContainer(createSpec());

        List<DataCell> cells = new ArrayList<>();
        // Cell order must match the column order in createSpec: access token, refresh token,
        // scope, token type, expires-in and token secret.
        cells.add(AlnodexKnimeHelper.createStringCell(nodeSettings.accessToken.getStringValue()));
        cells.add(AlnodexKnimeHelper.createStringCell(nodeSettings.refreshToken.getStringValue()));
        cells.add(AlnodexKnimeHelper.createStringCell(nodeSettings.scope.getStringValue()));
        cells.add(AlnodexKnimeHelper.createStringCell(nodeSettings.tokenType.getStringValue()));
        cells.add(new IntCell(nodeSettings.expiresIn.getIntValue()));
        cells.add(AlnodexKnimeHelper.createStringCell(nodeSettings.accessTokenSecret.getStringValue()));
        // The single row gets the key built from index 0.
        container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), cells));

        // The container must be closed before getTable is called at the end.
        container.close();

        // Variable names equal the column names, so the token data can be read from either the
        // table or the flow variables.
        pushFlowVariableString("accessToken", nodeSettings.accessToken.getStringValue());
        pushFlowVariableString("refreshToken", nodeSettings.refreshToken.getStringValue());
        pushFlowVariableString("scope", nodeSettings.scope.getStringValue());
        pushFlowVariableString("tokenType", nodeSettings.tokenType.getStringValue());
        pushFlowVariableInt("expiresIn", nodeSettings.expiresIn.getIntValue());
        pushFlowVariableString("accessTokenSecret", nodeSettings.accessTokenSecret.getStringValue());

        return new BufferedDataTable[] {container.getTable()};
    }

    /**
     * Six columns; expiresIn is the only integer one, matching the IntCell added in execute.
     */
    private static DataTableSpec createSpec() {
        return new DataTableSpecCreator()
            .addColumns(new DataColumnSpecCreator("accessToken", StringCell.TYPE).createSpec())
            .addColumns(new DataColumnSpecCreator("refreshToken", StringCell.TYPE).createSpec())
            .addColumns(new DataColumnSpecCreator("scope", StringCell.TYPE).createSpec())
            .addColumns(new DataColumnSpecCreator("tokenType", StringCell.TYPE).createSpec())
            .addColumns(new DataColumnSpecCreator("expiresIn", IntCell.TYPE).createSpec())
            .addColumns(new DataColumnSpecCreator("accessTokenSecret", StringCell.TYPE).createSpec())
            .createSpec();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Both null and empty tokens block configuration, so the node cannot run until
        // authorization has stored a token.
        if (StringUtils.nullOrEmpty(nodeSettings.accessToken.getStringValue())) {
            throw new InvalidSettingsException(
                "Please configure the node and authorize access through the corresponding button.");
        }
        return new DataTableSpec[] {createSpec()};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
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
        // Validation and loading go through the same settings object that the dialog saves, so
        // both sides agree on the keys.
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
    }

}
