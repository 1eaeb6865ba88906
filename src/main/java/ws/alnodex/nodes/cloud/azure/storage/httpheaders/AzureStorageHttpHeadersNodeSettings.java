/*
 * Holds the node configuration as KNIME settings models: container name, file name pattern
 * defaulting to ".*", and five header pairs of an on/off flag and a value. Save, validate and load
 * each walk the same fields in the same order and delegate to the models, which store under their
 * own keys. The dialog and the model each create an instance and exchange values through those
 * keys.
 */
package ws.alnodex.nodes.cloud.azure.storage.httpheaders;

import java.util.Objects;
import java.util.function.Consumer;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

import ws.alnodex.nodes.NodeSettings;
import ws.alnodex.nodes.StringUtils;

final class AzureStorageHttpHeadersNodeSettings implements NodeSettings {

    /**
     * Pairs a flag with a header value; keys are "active_" and "value_" plus the name, so
     * "contentType" stores "active_contentType" and "value_contentType", and each pair in one
     * settings object needs a distinct name.
     */
    static final class SettingsPair implements NodeSettings {

        final SettingsModelBoolean active;
        final SettingsModelString value;

        private SettingsPair(final String name) {
            active = new SettingsModelBoolean("active_" + name, false);
            value = new SettingsModelString("value_" + name, null);

            // Enables the value field only while the flag is checked; the listener runs when the
            // boolean model changes.
            active.addChangeListener(e -> value.setEnabled(active.getBooleanValue()));
        }

        @Override
        public void saveSettingsTo(final NodeSettingsWO settings) {
            active.saveSettingsTo(settings);
            value.saveSettingsTo(settings);
        }

        @Override
        public void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
            active.loadSettingsFrom(settings);
            value.loadSettingsFrom(settings);
        }

        @Override
        public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
            active.validateSettings(settings);
            value.validateSettings(settings);
        }

        /**
         * Writes the header value to use through headerSetter and returns whether it changes the
         * blob. When active, the configured value after emptyToNull is written and the result
         * compares it with currentValue via Objects.equals: current "text/plain" and configured
         * "text/html" gives true, equal values give false. When inactive, currentValue is written
         * unchanged and false is returned, so the blob keeps that header.
         */
        boolean applySetting(final String currentValue, final Consumer<String> headerSetter) {
            if (active.getBooleanValue()) {
                final String newValue = StringUtils.emptyToNull(value.getStringValue());
                headerSetter.accept(newValue);
                return !Objects.equals(currentValue, newValue);
            } else {
                headerSetter.accept(currentValue);
                return false;
            }
        }

    }

    /**
     * Defaults to null; the dialog marks this field compulsory.
     */
    final SettingsModelString blobContainerName = new SettingsModelString("blobContainerName", null);
    /**
     * Default ".*" matches every blob name.
     */
    final SettingsModelString fileNamePattern = new SettingsModelString("fileNamePattern", ".*");

    final SettingsPair contentLanguage = new SettingsPair("contentLanguage");
    final SettingsPair contentType = new SettingsPair("contentType");
    final SettingsPair cacheControl = new SettingsPair("cacheControl");
    final SettingsPair contentDisposition = new SettingsPair("contentDisposition");
    final SettingsPair contentEncoding = new SettingsPair("contentEncoding");

    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
        blobContainerName.saveSettingsTo(settings);
        fileNamePattern.saveSettingsTo(settings);

        contentLanguage.saveSettingsTo(settings);
        contentType.saveSettingsTo(settings);
        cacheControl.saveSettingsTo(settings);
        contentDisposition.saveSettingsTo(settings);
        contentEncoding.saveSettingsTo(settings);
    }

    @Override
    public void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        blobContainerName.loadSettingsFrom(settings);
        fileNamePattern.loadSettingsFrom(settings);

        contentLanguage.loadValidatedSettingsFrom(settings);
        contentType.loadValidatedSettingsFrom(settings);
        cacheControl.loadValidatedSettingsFrom(settings);
        contentDisposition.loadValidatedSettingsFrom(settings);
        contentEncoding.loadValidatedSettingsFrom(settings);
    }

    @Override
    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        blobContainerName.validateSettings(settings);
        fileNamePattern.validateSettings(settings);

        contentLanguage.validateSettings(settings);
        contentType.validateSettings(settings);
        cacheControl.validateSettings(settings);
        contentDisposition.validateSettings(settings);
        contentEncoding.validateSettings(settings);
    }

}
