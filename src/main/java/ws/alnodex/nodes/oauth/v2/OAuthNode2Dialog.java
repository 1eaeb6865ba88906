/*
 * Builds the dialog of the v2 OAuth node: a service combo box filled from the API registry, key,
 * secret and scope fields, a status label, and Authorize and Clear buttons, all bound to one
 * OAuthNode2Settings instance. Authorize validates a copy of the settings that carries flow
 * variable values, asks a flow for the browser URL, and then, on a SwingWorker, starts a local
 * HTTP server on the fixed port 55931 and opens the browser. When the server reports a received
 * code, the token is stored in the dialog's own settings and the components are refreshed. While a
 * token is stored, the inputs and Authorize are disabled and Clear is enabled. onClose stops any
 * server that is still running.
 */
package ws.alnodex.nodes.oauth.v2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.text.StringEscapeUtils;
import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponent;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.StringIconOption;
import org.knime.core.node.workflow.VariableType;

import ws.alnodex.nodes.oauth.LocalOAuthServer;
import ws.alnodex.nodes.oauth.OAuthApiFactoryRegistry;
import ws.alnodex.nodes.oauth.OAuthFlow;

@SuppressWarnings("Duplicates")
class OAuthNode2Dialog extends DefaultNodeSettingsPane {

    final static NodeLogger LOGGER = NodeLogger.getLogger(OAuthNode2Dialog.class);

    /**
     * Fixed callback port for this dialog; REDIRECT_URI and the status messages are built from it.
     */
    private static final int PORT = 55931;

    final static String REDIRECT_URI = "http://localhost:" + PORT;

    /**
     * Server of the latest authorization attempt; it is replaced on each Authorize and stopped by
     * onClose.
     */
    LocalOAuthServer oAuthServer;

    final OAuthNode2Settings nodeSettings;

    private final DialogComponentStringSelection serviceSelection;

    private final DialogComponentButton authorizeButton;

    private final DialogComponentButton clearButton;

    private final DialogComponentString apiKeyComponent;

    private final DialogComponentString apiSecretComponent;

    private final DialogComponentString scopeComponent;

    private final DialogComponentLabel messageLabel;

    /**
     * Each flow variable model is handed to its dialog component, so that field can be driven by a
     * flow variable; the dialog passes itself to createForDialog so the settings can read these
     * models.
     */
    final FlowVariableModel serviceFv = createFlowVariableModel("service", VariableType.StringType.INSTANCE);

    final FlowVariableModel apiKeyFv = createFlowVariableModel("apiKey", VariableType.StringType.INSTANCE);

    final FlowVariableModel apiSecretFv = createFlowVariableModel("apiSecret", VariableType.StringType.INSTANCE);

    final FlowVariableModel scopeFv = createFlowVariableModel("defaultScope", VariableType.StringType.INSTANCE);

    OAuthNode2Dialog() {
        nodeSettings = new OAuthNode2Settings();

        // Each registry API becomes one option whose text is its identifier and whose icon is its
        // icon.
        final StringIconOption[] options = OAuthApiFactoryRegistry.getApis(true).stream()
            .map(api -> new OAuthOption(api))
            .toArray(StringIconOption[]::new);

        serviceSelection =
            new DialogComponentStringSelection(nodeSettings.service, "Service", options, serviceFv);

        // Child 1 of the selection panel is taken to be the combo box, so the renderer can show
        // each API's UI name in place of its identifier.
        @SuppressWarnings("unchecked")
        final JComboBox<StringIconOption> comboBox =
            (JComboBox<StringIconOption>)serviceSelection.getComponentPanel().getComponent(1);
        comboBox.setRenderer(new OAuthRenderer());
        addDialogComponent(serviceSelection);

        apiKeyComponent = new DialogComponentString(nodeSettings.apiKey, "API Key", false, 30, apiKeyFv);
        addDialogComponent(apiKeyComponent);

        apiSecretComponent = new DialogComponentString(nodeSettings.apiSecret, "API Secret", false, 30, apiSecretFv);
        addDialogComponent(apiSecretComponent);

        scopeComponent = new DialogComponentString(nodeSettings.defaultScope, "Scope", false, 30, scopeFv);
        addDialogComponent(scopeComponent);

        messageLabel = new DialogComponentLabel("");
        addDialogComponent(messageLabel);

        // Puts the following buttons side by side instead of stacked.
        setHorizontalPlacement(true);
        authorizeButton = new DialogComponentButton("Authorize Access");
        addDialogComponent(authorizeButton);
        authorizeButton.addActionListener(e -> {
            // Works on a copy so that flow variable values take part in this authorization without
            // being written into the dialog's fields.
            final OAuthNode2Settings nodeSettingsCopyWithFV = nodeSettings.createForDialog(this);
            try {
                nodeSettingsCopyWithFV.validateSettingsForAuth();
            } catch (final InvalidSettingsException ex) {
                // A validation failure stops here, before any flow, server or browser is started.
                JOptionPane.showMessageDialog(getPanel(), ex.getMessage(), null, JOptionPane.ERROR_MESSAGE);
                return;
            }

            final OAuthFlow flow = nodeSettingsCopyWithFV.createFlow();

            final String browserUrl;
            try {
                // The browser URL is computed on the event thread before the worker starts. Its
                // error message is HTML-escaped and put in a 300px paragraph so that long messages
                // wrap in the message box.
                browserUrl = flow.getBrowserUrl();
            } catch (final Exception ex) {
                final String msg = "<html><body><p style='width:300px'>" + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</p></body></html>";
                JOptionPane.showMessageDialog(getPanel(), msg, null,
                    JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Starting the server and launching the browser run off the event thread, so the
            // dialog stays responsive while they block.
            new SwingWorker<Void,Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    try {
                        updateStatus("Starting HTTP server on " + PORT, null);
                        // A port already in use ends up in the catch below, and the browser is
                        // then never opened.
                        // A server left from an earlier authorization in this dialog frees the port first.
                        onClose();
                        oAuthServer = LocalOAuthServer.start(PORT, flow);
                        oAuthServer.onUpdateStatus(OAuthNode2Dialog.this::updateStatus);
                        // The token goes into nodeSettings, not into the copy, so it is saved with
                        // the dialog settings and switches the components into the token state.
                        oAuthServer.onReceivedCode(token -> {
                            nodeSettings.setOAuthToken(token);
                            updateComponentsAndMessageLabel();
                        });
                    } catch (Exception e) {
                        updateStatus("Could not start HTTP server on port " + PORT + ": " + e.getMessage(), e);
                        return null;
                    }

                    try {
                        Desktop.getDesktop().browse(new URI(browserUrl));
                    } catch (Exception e) {
                        // Without the browser no callback comes, so the server is stopped again.
                        onClose();
                        updateStatus("Could not open the browser: " + e.getMessage(), e);
                        return null;
                    }

                    // The token itself arrives later through the onReceivedCode callback
                    // registered above.
                    updateStatus("Waiting for authorization – please check your browser.", null);
                    return null;
                }
            }.execute();
        });

        clearButton = new DialogComponentButton("Clear Token");
        addDialogComponent(clearButton);
        // Only the token is dropped; the entered key, secret, scope and service remain, and
        // Authorize becomes usable again.
        clearButton.addActionListener(e -> {
            nodeSettings.setOAuthToken(null);
            updateComponentsAndMessageLabel();
        });
    }

    @Override
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {

        // The loaded values land in the models that the dialog components share. Invalid settings
        // are only logged at debug level, which leaves the earlier values in place.
        try {
            nodeSettings.loadValidatedSettingsFrom(settings);
            updateComponentsAndMessageLabel();
        } catch (final InvalidSettingsException e) {
            LOGGER.debug("Encountered ISE", e);
        }
    }

    @Override
    public void saveAdditionalSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // The token, when present, is saved together with the other settings.
        nodeSettings.saveSettingsTo(settings);
    }

    @Override
    public void onClose() {
        if (oAuthServer != null) {
            oAuthServer.stop();
        }
    }

    /**
     * Clear is always enabled exactly when Authorize and the inputs are disabled, so a token has
     * to be cleared before it can be requested again.
     */
    final void updateComponentsAndMessageLabel() {
        final boolean hasToken = nodeSettings.getOAuthToken() != null;
        enableOrDisableComponent(serviceSelection, !hasToken);
        enableOrDisableComponent(apiKeyComponent, !hasToken);
        enableOrDisableComponent(apiSecretComponent, !hasToken);
        enableOrDisableComponent(scopeComponent, !hasToken);
        enableOrDisableComponent(authorizeButton, !hasToken);
        enableOrDisableComponent(clearButton, hasToken);

        if (hasToken) {
            updateStatus("Successfully received an access token.", null);
        } else {
            updateStatus("Click the button to request an access token.", null);
        }
    }

    /**
     * Switches every child of the component's panel, so the label and the input change together.
     */
    private static void enableOrDisableComponent(final DialogComponent component, final boolean state) {
        Arrays.stream(component.getComponentPanel().getComponents()).forEach(c -> c.setEnabled(state));
    }

    /**
     * Child 0 of the label panel is taken to be its JLabel. Errors are shown in red and logged at
     * error level with their exception; all other messages are shown in black and logged at info
     * level.
     */
    final void updateStatus(final String message, final Exception ex) {
        messageLabel.setText(message);
        final JLabel jLabel = (JLabel)messageLabel.getComponentPanel().getComponent(0);

        if (ex != null) {
            jLabel.setForeground(Color.RED);
            LOGGER.error(message, ex);
        } else {
            jLabel.setForeground(Color.BLACK);
            LOGGER.info(message);
        }
    }

    /**
     * getText returns the API identifier, while the renderer below displays the UI name.
     */
    @SuppressWarnings("null")
    private static final class OAuthOption implements StringIconOption {

        final OAuthApiFactoryRegistry.OAuthAPI api;

        private OAuthOption(final OAuthApiFactoryRegistry.OAuthAPI api) {
            this.api = api;
        }

        @Override
        public String getText() {
            return api.getIdentifier();
        }

        @Override
        public Icon getIcon() {
            return api.getIcon();
        }
    }

    private static final class OAuthRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {
            final Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The combo box only holds OAuthOption values; a null value, such as an empty
            // selection, keeps the default rendering.
            final OAuthOption stringIconOption = (OAuthOption)value;
            if (stringIconOption != null) {
                setText(stringIconOption.api.getNameForUI());
                setIcon(stringIconOption.getIcon());
            }
            return component;
        }
    }
}
