// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a table that a node reads or writes.
package org.knime.core.node;

import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortType;

public final class BufferedDataTable implements PortObject, Iterable<DataRow> {

	public static final PortType TYPE = new PortType(BufferedDataTable.class);

	private final DataTableSpec spec;

	private final List<DataRow> rows;

	BufferedDataTable(final DataTableSpec spec, final List<DataRow> rows) {
		this.spec = spec;
		this.rows = List.copyOf(rows);
	}

	public DataTableSpec getDataTableSpec() {
		return spec;
	}

	public long size() {
		return rows.size();
	}

	@Override
	public Iterator<DataRow> iterator() {
		return rows.iterator();
	}
}
