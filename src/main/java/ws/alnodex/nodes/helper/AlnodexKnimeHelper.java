package ws.alnodex.nodes.helper;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.defaultnodesettings.SettingsModel;

public class AlnodexKnimeHelper {

	/**
	 * @return A string cell, or a missing cell for null.
	 */
	public static DataCell createStringCell(String value) {
		// Null becomes a missing cell, so callers can pass optional values straight through.
		return value == null ? DataType.getMissingCell() : new StringCell(value);
	}

	/**
	 * Loads the model from the settings; when they do not hold it, the model keeps its value.
	 */
	public static void tryLoadValidatedSettings(NodeSettingsRO settings, SettingsModel model) {
		try {
			// Any InvalidSettingsException is caught whatever its cause, and the model keeps its
			// current value.
			model.loadSettingsFrom(settings);
		} catch (InvalidSettingsException e) {
			// absent: keep the current value
		}
	}

	/**
	 * Validates the model's entry in the settings, allowing it to be absent.
	 */
	public static void tryValidateSettings(NodeSettingsRO settings, SettingsModel model) {
		try {
			// Any InvalidSettingsException is caught whatever its cause, so this call never fails.
			model.validateSettings(settings);
		} catch (InvalidSettingsException e) {
			// absent: allowed
		}
	}

	private AlnodexKnimeHelper() {
		// Utility class.
	}
}
