// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): computes new cells from a row.
package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;

public interface CellFactory {

	DataCell[] getCells(DataRow row);

	DataColumnSpec[] getColumnSpecs();
}
