// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): an int setting within bounds.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;

public class SettingsModelIntegerBounded extends SettingsModelInteger {

	private final int min;

	private final int max;

	public SettingsModelIntegerBounded(final String key, final int defaultValue, final int min, final int max) {
		// Unchecked here; KNIME refuses min above max or a default out of bounds.
		super(key, defaultValue);
		this.min = min;
		this.max = max;
	}

	@Override
	void checkValue(final int newValue) throws InvalidSettingsException {
		if (newValue < min || newValue > max) {
			throw new InvalidSettingsException(
				"The value of " + key + " must be between " + min + " and " + max + ", not " + newValue);
		}
	}
}
