// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): appends computed columns to a table and removes others.
package org.knime.core.data.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;

public final class ColumnRearranger {

	private final DataTableSpec spec;

	private final List<CellFactory> factories = new ArrayList<>();

	/** Indices into the input columns. */
	private final Set<Integer> removed = new TreeSet<>();

	public ColumnRearranger(final DataTableSpec spec) {
		this.spec = spec;
	}

	public void append(final CellFactory factory) {
		factories.add(factory);
	}

	/** Removes input columns by their index in the original spec. */
	public void remove(final int... indices) {
		for (int i : indices) {
			removed.add(i);
		}
	}

	public DataTableSpec createSpec() {
		List<DataColumnSpec> columns = new ArrayList<>();
		for (int i = 0; i < spec.getNumColumns(); i++) {
			if (!removed.contains(i)) {
				columns.add(spec.getColumnSpec(i));
			}
		}
		factories.forEach(f -> columns.addAll(List.of(f.getColumnSpecs())));
		return new DataTableSpec(columns.toArray(DataColumnSpec[]::new));
	}

	/** The output row: the kept input cells, then the new cells, each factory given the input row as it came. */
	public DataRow rearrange(final DataRow row) {
		List<DataCell> cells = new ArrayList<>();
		for (int i = 0; i < row.getNumCells(); i++) {
			if (!removed.contains(i)) {
				cells.add(row.getCell(i));
			}
		}
		factories.forEach(f -> cells.addAll(List.of(f.getCells(row))));
		return new DefaultRow(row.getKey(), cells);
	}
}
