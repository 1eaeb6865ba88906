// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): one cell of a table.
package org.knime.core.data;

public abstract class DataCell implements DataValue {

	public boolean isMissing() {
		return false;
	}

	public DataType getType() {
		return DataType.getType(getClass());
	}

	@Override
	public abstract String toString();

	@Override
	public boolean equals(final Object obj) {
		// Equal texts make equal cells; KNIME uses equalsDataCell.
		return obj != null && obj.getClass() == getClass() && obj.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
