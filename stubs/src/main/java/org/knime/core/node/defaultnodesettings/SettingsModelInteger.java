// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): an int setting.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SettingsModelInteger extends SettingsModel {

	private int value;

	public SettingsModelInteger(final String key, final int defaultValue) {
		super(key);
		this.value = defaultValue;
	}

	public int getIntValue() {
		return value;
	}

	/** @throws IllegalArgumentException when a subclass refuses the value */
	public void setIntValue(final int newValue) {
		try {
			checkValue(newValue);
		} catch (InvalidSettingsException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		if (value != newValue) {
			value = newValue;
			notifyChangeListeners();
		}
	}

	void checkValue(final int newValue) throws InvalidSettingsException {
		// any int
	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addInt(key, value);
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		int newValue = settings.getInt(key);
		checkValue(newValue);
		setIntValue(newValue);
	}

	@Override
	public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		checkValue(settings.getInt(key));
	}
}
