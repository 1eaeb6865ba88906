// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): collects the rows of a new table.
package org.knime.core.node;

import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;

public final class BufferedDataContainer {

	private final DataTableSpec spec;

	private final List<DataRow> rows = new ArrayList<>();

	private BufferedDataTable table;

	BufferedDataContainer(final DataTableSpec spec) {
		this.spec = spec;
	}

	/** @throws IllegalArgumentException when the row's cell count differs from the spec's column count */
	public void addRowToTable(final DataRow row) {
		if (table != null) {
			throw new IllegalStateException("Container is closed");
		}
		if (row.getNumCells() != spec.getNumColumns()) {
			throw new IllegalArgumentException("Row " + row.getKey() + " has " + row.getNumCells()
				+ " cells, but the table has " + spec.getNumColumns() + " columns");
		}
		// Duplicate row keys are accepted here, whereas a KNIME container rejects them.
		rows.add(row);
	}

	public void close() {
		table = new BufferedDataTable(spec, rows);
	}

	public BufferedDataTable getTable() {
		if (table == null) {
			throw new IllegalStateException("Container is not closed");
		}
		return table;
	}
}
