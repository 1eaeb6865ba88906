// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): write access to node settings.
package org.knime.core.node;

public interface NodeSettingsWO {

	void addString(String key, String value);

	void addInt(String key, int value);

	void addBoolean(String key, boolean value);

	NodeSettingsWO addNodeSettings(String key);
}
