// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the columns of a table.
package org.knime.core.data;

import java.util.List;

import org.knime.core.node.port.PortObjectSpec;

public final class DataTableSpec implements PortObjectSpec {

	private final List<DataColumnSpec> columns;

	public DataTableSpec(final DataColumnSpec... columns) {
		// Duplicate names pass here; KNIME rejects them.
		this.columns = List.of(columns);
	}

	public int getNumColumns() {
		return columns.size();
	}

	public DataColumnSpec getColumnSpec(final int index) {
		return columns.get(index);
	}

	/** @return the index of the column with this name, or -1 when there is none (or the name is null). */
	public int findColumnIndex(final String name) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
