// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): builds a table spec.
package org.knime.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataTableSpecCreator {

	private final List<DataColumnSpec> columns = new ArrayList<>();

	public DataTableSpecCreator addColumns(final DataColumnSpec... specs) {
		columns.addAll(Arrays.asList(specs));
		return this;
	}

	public DataTableSpec createSpec() {
		return new DataTableSpec(columns.toArray(DataColumnSpec[]::new));
	}
}
