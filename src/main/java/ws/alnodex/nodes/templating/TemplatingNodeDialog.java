/*
 * Builds the templating node's dialog from a fresh settings object for the given engine, adding
 * one component per setting and binding each to that setting's model, so loading and saving go
 * through the models rather than through code here.
 */
package ws.alnodex.nodes.templating;

import org.knime.core.data.json.JSONValue;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentMultiLineString;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;

/**
 * Dialog of the templating node: the template of the given engine and the columns it works on.
 */
class TemplatingNodeDialog extends DefaultNodeSettingsPane {

	TemplatingNodeDialog(TemplateEngine templateEngine) {
		TemplatingNodeSettings settings = new TemplatingNodeSettings(templateEngine);

		addDialogComponent(new DialogComponentMultiLineString(settings.template, templateEngine.getName() + " Template"));
		// Port index 0 is the input table, and only columns holding JSON values can be picked.
		addDialogComponent(new DialogComponentColumnNameSelection(settings.variablesColumn, "Input Column", 0, JSONValue.class));
		addDialogComponent(new DialogComponentBoolean(settings.removeVariablesColumn, "Remove Input Column"));
		addDialogComponent(new DialogComponentString(settings.outputColumn, "Output Column"));
		// The choices come from the settings' own content-type list, which keeps the dialog and
		// the settings in step.
		addDialogComponent(new DialogComponentStringSelection(settings.contentType, "Content Type",
			TemplatingNodeSettings.ContentType.stringValues()));
	}
}
