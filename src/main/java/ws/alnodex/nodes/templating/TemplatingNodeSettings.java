/*
 * Holds the node's five settings models with their keys and defaults. Four keys are fixed, while
 * the template key comes from the engine name, so an engine named "Foo" stores under "fooTemplate"
 * with its default snippet as the initial value. Save, validate and load walk the same models in
 * the same order. contentType is the only one validated and loaded through AlnodexKnimeHelper
 * rather than directly.
 */
package ws.alnodex.nodes.templating;

import java.util.Arrays;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

import ws.alnodex.nodes.NodeSettings;
import ws.alnodex.nodes.helper.AlnodexKnimeHelper;

class TemplatingNodeSettings implements NodeSettings {
	final SettingsModelString template;

	/**
	 * Pairs each constant with its display text. stringValues gives "HTML" and "Text" in
	 * declaration order. fromString needs an exact, case-sensitive match and throws
	 * NoSuchElementException otherwise, so "html" fails.
	 */
	enum ContentType {
		HTML("HTML"), TEXT("Text");
		private final String value;

		static final ContentType DEFAULT = HTML;

		ContentType(String value) {
			this.value = value;
		}

		static String[] stringValues() {
			return Arrays.stream(values()).map(t -> t.value).toArray(String[]::new);
		}

		static ContentType fromString(String str) {
			return Arrays.stream(values()).filter(t -> t.value.equals(str)).findFirst().orElseThrow();
		}
	}

	/**
	 * There is no default input column. The model refuses to configure until the stored name
	 * matches a column in the input spec.
	 */
	final SettingsModelString variablesColumn = new SettingsModelString("variablesColumn", null);
	final SettingsModelBoolean removeVariablesColumn = new SettingsModelBoolean("removeVariablesColumn", false);
	/**
	 * "Result" is the name of the appended string column unless the user changes it.
	 */
	final SettingsModelString outputColumn = new SettingsModelString("outputColumn", "Result");
	/**
	 * The default is stored as display text ("HTML"), not as the enum name, so fromString can map
	 * it back.
	 */
	final SettingsModelString contentType = new SettingsModelString("contentType", ContentType.DEFAULT.value);

	TemplatingNodeSettings(TemplateEngine templateEngine) {
		// Because the key includes the engine name, each engine keeps its template under its own
		// key.
		String settingsKey = templateEngine.getName().toLowerCase() + "Template";
		this.template = new SettingsModelString(settingsKey, templateEngine.getDefaultSnippet());
	}

	public void saveSettingsTo(NodeSettingsWO settings) {
		template.saveSettingsTo(settings);
		variablesColumn.saveSettingsTo(settings);
		removeVariablesColumn.saveSettingsTo(settings);
		outputColumn.saveSettingsTo(settings);
		contentType.saveSettingsTo(settings);
	}

	public void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		// These four loads read their keys directly. validateSettings runs first, which ensures
		// the keys are present.
		template.loadSettingsFrom(settings);
		variablesColumn.loadSettingsFrom(settings);
		removeVariablesColumn.loadSettingsFrom(settings);
		outputColumn.loadSettingsFrom(settings);
		AlnodexKnimeHelper.tryLoadValidatedSettings(settings, contentType);
	}

	public void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
		template.validateSettings(settings);
		variablesColumn.validateSettings(settings);
		removeVariablesColumn.validateSettings(settings);
		outputColumn.validateSettings(settings);
		AlnodexKnimeHelper.tryValidateSettings(settings, contentType);
	}
}
