// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): what a node executes with: it creates the output tables.
package org.knime.core.node;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;

public class ExecutionContext extends ExecutionMonitor {

	public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
		return new BufferedDataContainer(spec);
	}

	/**
	 * This stub ignores the monitor, whereas KNIME reports progress and checks for cancellation
	 * through it.
	 */
	public BufferedDataTable createColumnRearrangeTable(final BufferedDataTable in, final ColumnRearranger rearranger,
		final ExecutionMonitor exec) {
		BufferedDataContainer container = createDataContainer(rearranger.createSpec());
		for (DataRow row : in) {
			container.addRowToTable(rearranger.rearrange(row));
		}
		container.close();
		return container.getTable();
	}
}
