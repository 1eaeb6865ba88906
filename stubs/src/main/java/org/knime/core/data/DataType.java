// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a column's type, named by its cell class.
package org.knime.core.data;

public final class DataType {

	private final Class<? extends DataCell> cellClass;

	private DataType(final Class<? extends DataCell> cellClass) {
		this.cellClass = cellClass;
	}

	public static DataType getType(final Class<? extends DataCell> cellClass) {
		return new DataType(cellClass);
	}

	public static DataCell getMissingCell() {
		return new MissingCell(null);
	}

	/** Whether the cells of this type implement the given value interface. */
	public boolean isCompatible(final Class<? extends DataValue> valueClass) {
		return valueClass.isAssignableFrom(cellClass);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof DataType other && other.cellClass == cellClass;
	}

	@Override
	public int hashCode() {
		return cellClass.hashCode();
	}

	@Override
	public String toString() {
		return cellClass.getSimpleName().replace("Cell", "");
	}
}
