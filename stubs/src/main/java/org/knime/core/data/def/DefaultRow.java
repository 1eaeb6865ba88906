// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a row holding its cells.
package org.knime.core.data.def;

import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

public final class DefaultRow implements DataRow {

	private final RowKey key;

	private final DataCell[] cells;

	public DefaultRow(final RowKey key, final DataCell... cells) {
		this.key = key;
		this.cells = cells.clone();
	}

	public DefaultRow(final RowKey key, final List<DataCell> cells) {
		this(key, cells.toArray(DataCell[]::new));
	}

	@Override
	public RowKey getKey() {
		return key;
	}

	@Override
	public int getNumCells() {
		return cells.length;
	}

	@Override
	public DataCell getCell(final int index) {
		return cells[index];
	}
}
