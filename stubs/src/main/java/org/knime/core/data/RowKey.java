// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a row's key.
package org.knime.core.data;

public final class RowKey {

	private final String key;

	public RowKey(final String key) {
		this.key = key;
	}

	/** @return the key "Row" followed by the number, e.g. Row0. */
	public static RowKey createRowKey(final long index) {
		return new RowKey("Row" + index);
	}

	public String getString() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}
}
