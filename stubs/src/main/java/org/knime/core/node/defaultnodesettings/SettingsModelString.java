// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a string setting; null is a valid value.
package org.knime.core.node.defaultnodesettings;

import java.util.Objects;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class SettingsModelString extends SettingsModel {

	private String value;

	public SettingsModelString(final String key, final String defaultValue) {
		super(key);
		this.value = defaultValue;
	}

	public String getStringValue() {
		return value;
	}

	public void setStringValue(final String newValue) {
		if (!Objects.equals(value, newValue)) {
			value = newValue;
			notifyChangeListeners();
		}
	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString(key, value);
	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		setStringValue(settings.getString(key));
	}

	@Override
	public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		settings.getString(key);
	}
}
