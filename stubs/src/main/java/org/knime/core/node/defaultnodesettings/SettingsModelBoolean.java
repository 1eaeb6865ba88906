// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a boolean setting.
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SettingsModelBoolean extends SettingsModel {

	private boolean value;

	public SettingsModelBoolean(final String key, final boolean defaultValue) {
		super(key);
		this.value = defaultValue;
	}

	public boolean getBooleanValue() {
		return value;
	}

	public void setBooleanValue(final boolean newValue) {
		if (value != newValue) {
			value = newValue;
			notifyChangeListeners();
		}
	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addBoolean(key, value);
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		setBooleanValue(settings.getBoolean(key));
	}

	@Override
	public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		settings.getBoolean(key);
	}
}
