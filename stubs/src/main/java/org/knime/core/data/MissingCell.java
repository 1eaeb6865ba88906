// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a cell without a value, optionally with the reason.
package org.knime.core.data;

public final class MissingCell extends DataCell {

	private final String error;

	public MissingCell(final String error) {
		this.error = error;
	}

	@Override
	public boolean isMissing() {
		return true;
	}

	@Override
	public String toString() {
		return "?";
	}
}
