// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): builds a column spec.
package org.knime.core.data;

public final class DataColumnSpecCreator {

	private final String name;

	private final DataType type;

	public DataColumnSpecCreator(final String name, final DataType type) {
		this.name = name;
		this.type = type;
	}

	public DataColumnSpec createSpec() {
		return new DataColumnSpec(name, type);
	}
}
