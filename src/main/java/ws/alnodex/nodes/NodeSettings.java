package ws.alnodex.nodes;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * The settings of a node, which its model and dialog save, validate and load as one.
 */
public interface NodeSettings {

	/**
	 * The model and the dialog read these values back by calling validateSettings first and then
	 * loadValidatedSettingsFrom.
	 */
	void saveSettingsTo(NodeSettingsWO settings);

	/**
	 * Checks the given settings without taking them over.
	 */
	void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

	/**
	 * Takes over settings that passed {@link #validateSettings(NodeSettingsRO)}.
	 */
	void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;
}
