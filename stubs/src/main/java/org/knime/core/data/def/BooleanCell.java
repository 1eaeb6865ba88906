// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a cell holding a boolean.
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

public final class BooleanCell extends DataCell {

	public static final DataType TYPE = DataType.getType(BooleanCell.class);

	private final boolean value;

	private BooleanCell(final boolean value) {
		this.value = value;
	}

	public boolean getBooleanValue() {
		return value;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}

	public static final class BooleanCellFactory {

		private BooleanCellFactory() {
		}

		/**
		 * This stub makes a new cell on each call, whereas KNIME hands back its shared TRUE or
		 * FALSE cell.
		 */
		public static DataCell create(final boolean value) {
			return new BooleanCell(value);
		}
	}
}
