// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): one value of a node's settings, stored under
// its key, with listeners that dialog components use.
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public abstract class SettingsModel {

	final String key;

	/**
	 * This stub never saves it; KNIME saves the enabled state along with the value.
	 */
	private boolean enabled = true;

	private final List<ChangeListener> listeners = new ArrayList<>();

	SettingsModel(final String key) {
		this.key = key;
	}

	public abstract void saveSettingsTo(NodeSettingsWO settings);

	/** @throws InvalidSettingsException when the key is missing or holds another type */
	public abstract void loadSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

	/** Checks the value under the key without taking it over. */
	public abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

	public void addChangeListener(final ChangeListener listener) {
		listeners.add(listener);
	}

	protected void notifyChangeListeners() {
		for (ChangeListener l : List.copyOf(listeners)) {
			l.stateChanged(new ChangeEvent(this));
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			notifyChangeListeners();
		}
	}
}
