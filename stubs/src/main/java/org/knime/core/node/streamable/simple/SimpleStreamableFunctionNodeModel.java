// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a one-in, one-out node that computes its output
// table with a column rearranger.
package org.knime.core.node.streamable.simple;

import java.io.File;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;

/**
 * Unlike KNIME's class, this stub has no streamable operator or port roles, so the rearranger only
 * ever runs on whole tables through execute.
 */
public abstract class SimpleStreamableFunctionNodeModel extends NodeModel {

	protected SimpleStreamableFunctionNodeModel() {
		super(1, 1);
	}

	protected abstract ColumnRearranger createColumnRearranger(DataTableSpec spec) throws InvalidSettingsException;

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		return new DataTableSpec[] { createColumnRearranger(inSpecs[0]).createSpec() };
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
		throws Exception {
		ColumnRearranger rearranger = createColumnRearranger(inData[0].getDataTableSpec());
		return new BufferedDataTable[] { exec.createColumnRearrangeTable(inData[0], rearranger, exec) };
	}

	@Override
	protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) {
	}

	@Override
	protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) {
	}

	@Override
	protected void reset() {
	}
}
