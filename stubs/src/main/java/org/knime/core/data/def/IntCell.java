// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a cell holding an int.
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

public final class IntCell extends DataCell {

	public static final DataType TYPE = DataType.getType(IntCell.class);

	private final int value;

	public IntCell(final int value) {
		this.value = value;
	}

	public int getIntValue() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
