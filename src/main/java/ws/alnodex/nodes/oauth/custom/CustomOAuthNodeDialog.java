/*
 * Builds the configuration dialog for a custom OAuth endpoint: text fields for the API key and
 * secret, the authorization, token and refresh URLs, a callback port and a scope, each bound to a
 * flow variable, then a status label and two buttons. "Authorize Access" validates the settings
 * returned by createForDialog, builds an OAuthFlow and gets its browser URL. A background worker
 * then starts a LocalOAuthServer on the chosen port and opens the browser. The server's code
 * callback stores the token in the dialog's own nodeSettings and refreshes the view. While a token
 * is held, the input fields are disabled and only "Clear Token" is enabled; clearing sets the
 * token back to null.
 */
package ws.alnodex.nodes.oauth.custom;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;
import java.util.Arrays;

import javax.swing.JLabel;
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
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.VariableType;

import ws.alnodex.nodes.oauth.LocalOAuthServer;
import ws.alnodex.nodes.oauth.OAuthFlow;

class CustomOAuthNodeDialog extends DefaultNodeSettingsPane {

	static final NodeLogger LOGGER = NodeLogger.getLogger(CustomOAuthNodeDialog.class);

	/**
	 * The dialog's own settings instance: it is loaded in loadAdditionalSettingsFrom, written out
	 * in saveAdditionalSettingsTo, and its token is changed by the server callback and by the
	 * clear button.
	 */
	final CustomOAuthNodeSettings nodeSettings = new CustomOAuthNodeSettings();
	private final DialogComponentNumber portComponent;
	private final DialogComponentString apiKeyComponent;
	private final DialogComponentString apiSecretComponent;
	private final DialogComponentString authUrlComponent;
	private final DialogComponentString tokenUrlComponent;
	private final DialogComponentString refreshUrlComponent;
	private final DialogComponentString scopeComponent;
	private final DialogComponentLabel messageLabel;
	private final DialogComponentButton authorizeButton;
	private final DialogComponentButton clearButton;

	/**
	 * Each flow-variable model is created with a settings key and a variable type, and each is
	 * passed to one of the components below.
	 */
	final FlowVariableModel portFv = createFlowVariableModel("port", VariableType.IntType.INSTANCE);
	/**
	 * This key is spelled "apiKexy", as the settings key is; a flow variable has to use this
	 * exact name to drive the API key field.
	 */
	final FlowVariableModel apiKeyFv = createFlowVariableModel("apiKexy", VariableType.StringType.INSTANCE);
	final FlowVariableModel apiSecretFv = createFlowVariableModel("apiSecret", VariableType.StringType.INSTANCE);
	final FlowVariableModel authUrlFv = createFlowVariableModel("authorizationUrl",
			VariableType.StringType.INSTANCE);
	final FlowVariableModel tokenUrlFv = createFlowVariableModel("tokenUrl",
			VariableType.StringType.INSTANCE);
	final FlowVariableModel refreshUrlFv = createFlowVariableModel("refreshUrl",
			VariableType.StringType.INSTANCE);
	final FlowVariableModel scopeFv = createFlowVariableModel("scope", VariableType.StringType.INSTANCE);

	/**
	 * The server from the latest authorization, or null until one has been started. It is assigned
	 * on the worker thread and read again in onClose.
	 */
	LocalOAuthServer oAuthServer;

	CustomOAuthNodeDialog() {

		apiKeyComponent = new DialogComponentString(nodeSettings.apiKey, "API Key", false, 30, apiKeyFv);
		addDialogComponent(apiKeyComponent);

		apiSecretComponent = new DialogComponentString(nodeSettings.apiSecret, "API Secret", false, 30, apiSecretFv);
		addDialogComponent(apiSecretComponent);

		authUrlComponent = new DialogComponentString(nodeSettings.authorizationUrl, "Authorization URL", false, 30,
				authUrlFv);
		addDialogComponent(authUrlComponent);

		tokenUrlComponent = new DialogComponentString(nodeSettings.tokenUrl, "Token URL", false, 30, tokenUrlFv);
		addDialogComponent(tokenUrlComponent);

		refreshUrlComponent = new DialogComponentString(nodeSettings.refreshUrl, "Refresh URL", false, 30, refreshUrlFv);
		addDialogComponent(refreshUrlComponent);

		portComponent = new DialogComponentNumber(nodeSettings.port, "Callback URL Port (http://localhost:XXXXX)", 1,
				portFv);
		addDialogComponent(portComponent);

		scopeComponent = new DialogComponentString(nodeSettings.scope, "Scope", false, 30, scopeFv);
		addDialogComponent(scopeComponent);

		messageLabel = new DialogComponentLabel("");
		addDialogComponent(messageLabel);

		// Components added from here on are placed side by side, so the two buttons share a row
		// while the fields and the label above stay stacked.
		setHorizontalPlacement(true);

		authorizeButton = new DialogComponentButton("Authorize Access");
		addDialogComponent(authorizeButton);
		authorizeButton.addActionListener(e -> {
			final CustomOAuthNodeSettings nodeSettingsCopyWithFV = nodeSettings.createForDialog(this);
			try {
				nodeSettingsCopyWithFV.validateSettingsForAuth();
			} catch (InvalidSettingsException ex) {
				// A validation error ends the action here, before any server is started or browser
				// opened.
				JOptionPane.showMessageDialog(getPanel(), ex.getMessage(), null, JOptionPane.ERROR_MESSAGE);
				return;
			}
			final OAuthFlow flow = nodeSettingsCopyWithFV.createFlow();
			final String browserUrl;
			try {
				browserUrl = flow.getBrowserUrl();
			} catch (Exception ex) {
				// The exception text is HTML-escaped before being placed inside the html wrapper,
				// and the fixed 300px width makes long messages wrap in the dialog.
				String msg = "<html><body><p style='width:300px'>" + StringEscapeUtils.escapeHtml4(ex.getMessage())
						+ "</p></body></html>";
				JOptionPane.showMessageDialog(getPanel(), msg, null, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Starting the server and launching the browser run on a SwingWorker thread rather
			// than on the event thread that handles the button click.
			new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					final int port = nodeSettingsCopyWithFV.port.getIntValue();
					try {
						updateStatus("Starting HTTP server on " + port, null);
						// A server left from an earlier authorization in this dialog frees the port first.
						onClose();
						// If start throws, the catch below shows the message in red, logs it, and
						// ends the worker without opening the browser.
						oAuthServer = LocalOAuthServer.start(port, flow);
						oAuthServer.onUpdateStatus((message, exception) -> updateStatus(message, exception));
						// The token goes into the dialog's own nodeSettings, not the copy used for
						// authorizing, so it is written out by saveAdditionalSettingsTo; the
						// refresh then disables the input fields.
						oAuthServer.onReceivedCode(token -> {
							nodeSettings.setOAuthToken(token);
							updateComponentsAndMessageLabel();
						});
					} catch (Exception e) {
						updateStatus("Could not start HTTP server on port " + port + ": " + e.getMessage(), e);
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
					updateStatus("Waiting for authorization – please check your browser.", null);
					return null;
				}

			}.execute();
		});

		clearButton = new DialogComponentButton("Clear Token");
		addDialogComponent(clearButton);
		// Clearing sets the token to null, so the refresh re-enables all seven input fields and
		// disables this button again.
		clearButton.addActionListener(e -> {
			nodeSettings.setOAuthToken(null);
			updateComponentsAndMessageLabel();
		});

	}

	@Override
	public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
			throws NotConfigurableException {
		try {
			nodeSettings.loadValidatedSettingsFrom(settings);
			updateComponentsAndMessageLabel();
		} catch (InvalidSettingsException e) {
			// A load failure is only logged at debug level, and the component refresh on the line
			// above is skipped.
			LOGGER.debug("Encountered ISE", e);
		}
	}

	@Override
	public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		nodeSettings.saveSettingsTo(settings);
	}

	@Override
	public void onClose() {
		// Nothing happens when no server has been started. The worker also calls this method
		// before starting a new server and after a failed browser launch.
		if (oAuthServer != null) {
			oAuthServer.stop();
		}
	}

	final void updateComponentsAndMessageLabel() {
		// Only the token's presence decides the state. With a token, the seven input components
		// are disabled and Clear is enabled; with null, it is the reverse.
		final boolean hasToken = nodeSettings.getOAuthToken() != null;
		enableOrDisableComponent(portComponent, !hasToken);
		enableOrDisableComponent(apiKeyComponent, !hasToken);
		enableOrDisableComponent(apiSecretComponent, !hasToken);
		enableOrDisableComponent(authUrlComponent, !hasToken);
		enableOrDisableComponent(tokenUrlComponent, !hasToken);
		enableOrDisableComponent(refreshUrlComponent, !hasToken);
		enableOrDisableComponent(scopeComponent, !hasToken);
		enableOrDisableComponent(clearButton, hasToken);

		if (hasToken) {
			updateStatus("Successfully received an access token.", null);
		} else {
			updateStatus("Click the button to request an access token.", null);
		}
	}

	private static void enableOrDisableComponent(DialogComponent component, boolean state) {
		// Every child of the component's panel is toggled, so a field's label and its input change
		// together.
		Arrays.stream(component.getComponentPanel().getComponents()).forEach(c -> c.setEnabled(state));
	}

	final void updateStatus(String message, Exception ex) {
		messageLabel.setText(message);
		// The label's text is held in the first child of its panel, and the cast reaches that
		// JLabel to set its colour.
		JLabel jLabel = (JLabel) messageLabel.getComponentPanel().getComponent(0);
		// A message with an exception is shown in red and logged as an error; any other message is
		// shown in black and logged as info.
		if (ex != null) {
			jLabel.setForeground(Color.RED);
			LOGGER.error(message, ex);
		} else {
			jLabel.setForeground(Color.BLACK);
			LOGGER.info(message);
		}
	}

}
