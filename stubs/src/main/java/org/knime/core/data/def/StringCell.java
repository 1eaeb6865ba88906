// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a cell holding a string.
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

public final class StringCell extends DataCell {

	public static final DataType TYPE = DataType.getType(StringCell.class);

	private final String value;

	public StringCell(final String value) {
		if (value == null) {
			throw new NullPointerException("value must not be null");
		}
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
