// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): one row of a table.
package org.knime.core.data;

public interface DataRow {

	RowKey getKey();

	int getNumCells();

	DataCell getCell(int index);
}
