/*
 * Builds the settings dialog for the HTTP headers node. An Input group holds the container name
 * and file name pattern, and an HTTP Headers group shows one row per header with a checkbox and a
 * text field. Every component is bound to a settings model of this dialog's own settings instance,
 * and the framework saves and loads those models by their keys, which match the keys the node
 * model reads.
 */
package ws.alnodex.nodes.cloud.azure.storage.httpheaders;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentString;

/**
 * <code>NodeDialog</code> for the Azure Storage HTTP headers node.
 * Configures the blob container, a file name pattern and the HTTP headers to set.
 *
 */
class AzureStorageHttpHeadersNodeDialog extends DefaultNodeSettingsPane {

    private final AzureStorageHttpHeadersNodeSettings settings = new AzureStorageHttpHeadersNodeSettings();

    @SuppressWarnings("deprecation")
    public AzureStorageHttpHeadersNodeDialog() {
        super();

        createNewGroup("Input");

        // The third argument makes the container name and pattern compulsory, so the dialog will
        // not accept them empty; header values are created non-compulsory, so an empty value can
        // be entered.
        addDialogComponent(new DialogComponentString(settings.blobContainerName, "Blob Container Name", true, 30));
        addDialogComponent(new DialogComponentString(settings.fileNamePattern, "File Name Pattern", true, 30));

        createNewGroup("HTTP Headers");

        addHeaderConfig(settings.contentLanguage, "Content Language");
        addHeaderConfig(settings.contentType, "Content Type");
        addHeaderConfig(settings.cacheControl, "Cache Control");
        addHeaderConfig(settings.contentDisposition, "Content Disposition");
        addHeaderConfig(settings.contentEncoding, "Content Encoding");
    }

    private void addHeaderConfig(final AzureStorageHttpHeadersNodeSettings.SettingsPair settingsPair, final String label) {
        // Horizontal placement puts the checkbox and its text field on one row; switching it off
        // again makes the next header start a new row.
        setHorizontalPlacement(true);
        addDialogComponent(new DialogComponentBoolean(settingsPair.active, label));
        addDialogComponent(new DialogComponentString(settingsPair.value, "", false, 30));
        setHorizontalPlacement(false);
    }
}
