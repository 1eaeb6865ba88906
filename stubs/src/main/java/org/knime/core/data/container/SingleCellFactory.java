// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): computes one new cell from a row.
package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;

public abstract class SingleCellFactory implements CellFactory {

	private final DataColumnSpec spec;

	protected SingleCellFactory(final DataColumnSpec spec) {
		this.spec = spec;
	}

	public abstract DataCell getCell(DataRow row);

	@Override
	public DataCell[] getCells(final DataRow row) {
		return new DataCell[] { getCell(row) };
	}

	@Override
	public DataColumnSpec[] getColumnSpecs() {
		return new DataColumnSpec[] { spec };
	}
}
