/*
 * Builds the settings dialog of the OAuth node, where the user picks a non-deprecated OAuth API,
 * enters key, secret and scope, and clicks a button to obtain tokens. The click builds a
 * scribejava ServiceBuilder with a localhost callback and asks the registry for the chosen API's
 * flow. A SwingWorker then starts an embedded Jetty server on a fixed port and opens the browser
 * at the flow's authorization URL. The server's handler passes valid callbacks to the flow, which
 * writes the tokens into the same settings object the dialog saves. The server sits in a static
 * field, so all dialog instances share it, and closing the dialog stops it.
 */
package ws.alnodex.nodes.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButton;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.StringIconOption;

import ws.alnodex.nodes.StringUtils;

/**
 * <p>
 * Node dialog for the "OAuth" node.
 * </p>
 *
 */
@Deprecated
class OAuthNodeDialog extends DefaultNodeSettingsPane {

    /**
     * Logger for this class.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(OAuthNodeDialog.class);

    /**
     * Fixed port; REDIRECT_URI is built from it, so changing it changes the callback URL sent with
     * every authorization request.
     */
    private static final int PORT = 55931;

    /**
     * The callback arrives at the root path, which is why the handler checks for "/" when it
     * detects a denial.
     */
    private static final String REDIRECT_URI = "http://localhost:" + PORT;

    /**
     * Static, so a running server outlives the dialog that started it; it is set back to null only
     * after a successful stop.
     */
    private static Server server;
    /**
     * Holds the fields bound to the dialog components plus the token fields that flow.saveToken
     * fills, so one save writes both.
     */
    private final OAuthNodeSettings nodeSettings = new OAuthNodeSettings();
    private final DialogComponentLabel accessTokenLabel;
    /**
     * Replaced on every button click; the server's handler reads it on each request, so callbacks
     * are checked against the flow of the most recent click in the dialog that started the server.
     */
    OAuthFlow flow;

    /**
     * New pane for configuring the node. The dialog created here will show up when double clicking on an unconfigured
     * node in the workflow and also when right-clicking an already configured node and selecting "Configure..."
     *
     */
    OAuthNodeDialog() {
        super();

        // Deprecated APIs are left out. Each option's text is the API name, so the selection
        // stores the name that getAPI looks up later.
        StringIconOption[] options = OAuthApiFactoryRegistry.getApis().toArray(StringIconOption[]::new);
        addDialogComponent(new DialogComponentStringSelection(nodeSettings.service, "Service", options));
        addDialogComponent(new DialogComponentString(nodeSettings.apiKey, "API Key"));
        addDialogComponent(new DialogComponentString(nodeSettings.apiSecret, "API Secret"));
        addDialogComponent(new DialogComponentString(nodeSettings.defaultScope, "Scope"));
        accessTokenLabel = new DialogComponentLabel("");
        addDialogComponent(accessTokenLabel);
        DialogComponentButton accessTokenButton = new DialogComponentButton("Authorize Access");
        addDialogComponent(accessTokenButton);
        accessTokenButton.addActionListener(e -> {
            // The builder is rebuilt from the current field values on every click, so edits made
            // since the last attempt take effect.
            ServiceBuilder serviceBuilder = new ServiceBuilder(nodeSettings.apiKey.getStringValue())
                    .apiSecret(nodeSettings.apiSecret.getStringValue()).callback(REDIRECT_URI)
                    .debugStream(new LogOutputStream(LOGGER));
            // An empty scope field leaves the builder without a default scope.
            if (StringUtils.notNullOrEmpty(nodeSettings.defaultScope.getStringValue())) {
                serviceBuilder = (ServiceBuilder) serviceBuilder.defaultScope(nodeSettings.defaultScope.getStringValue());
            }
            // getAPI throws IllegalArgumentException for an unknown name; that happens on the
            // event thread, before any server is started.
            flow = OAuthApiFactoryRegistry.getAPI(nodeSettings.service.getStringValue()).createFlow(serviceBuilder);
            // run in background:
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Starting the server happens on the worker thread. If it fails, for example
                    // because the port is taken, the browser is never opened.
                    try {
                        startServerIfNotYetRunning();
                    } catch (Exception ex) {
                        updateStatus("Could not start HTTP server on port " + PORT + ": " + ex.getMessage(), ex);
                        return null;
                    }
                    // start browsing
                    try {
                        // Desktop.browse throws when the platform cannot open a browser; that case
                        // is handled just below.
                        Desktop.getDesktop().browse(new URI(flow.getBrowserUrl()));
                    } catch (Exception ex) {
                        // Without the browser no callback comes, so the server is stopped again.
                        stopServerIfRunning();
                        updateStatus("Could not open the browser: " + ex.getMessage(), ex);
                        return null;
                    }
                    // The worker finishes here. The token comes later, on a Jetty thread, through
                    // the handler and receivedCode.
                    updateStatus("Waiting for authorization \u2013 please check your browser.", null);
                    return null;
                }
            }.execute();
        });
    }

    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
            throws NotConfigurableException {
        try {
            // All fields are loaded here, so the token fields that no component is bound to are
            // kept when the dialog is saved again.
            nodeSettings.loadValidatedSettingsFrom(settings);
            // Only null is checked; an empty token still shows the "Access token: " prefix with
            // nothing after it.
            if (nodeSettings.accessToken.getStringValue() != null) {
                accessTokenLabel.setText("Access token: " + nodeSettings.accessToken.getStringValue());
            } else {
                accessTokenLabel.setText("Click the button to request an access token.");
            }
        } catch (InvalidSettingsException e) {
            // The exception is only logged, so the dialog still opens.
            LOGGER.debug("Encountered ISE", e);
        }
    }

    @Override
    public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        nodeSettings.saveSettingsTo(settings);
    }

    @Override
    public void onClose() {
        // Stopping releases the port; an authorization still pending in the browser can then no
        // longer reach the dialog.
        stopServerIfRunning();
    }

    /**
     * A running server is reused as is; a stopped server, or none, is replaced by a new one bound
     * to PORT.
     */
    final void startServerIfNotYetRunning() throws Exception {
        if (server != null && server.isRunning()) {
            LOGGER.debug("Server is already running");
            return;
        }
        // start embedded server
        server = new Server(PORT);
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                LOGGER.debugWithFormat("%s", request);
                // The token exchange in receivedCode runs on the Jetty thread before the page is
                // written, so the browser gets its response only after the exchange succeeds or
                // fails.
                if (flow.validCallbackResponse(request)) {
                    receivedCode(request);
                    response.setStatus(HttpStatus.OK_200);
                    response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html;charset=utf-8");
                    // The true flag marks this as the last content; Jetty completes the callback
                    // once it has been written.
                    Content.Sink.write(response, true, getAccessGrantedHtml(), callback);
                } else {
                    // The query is null when the URL has none, so it is checked before contains.
                    String query = request.getHttpURI().getQuery();
                    if (request.getHttpURI().getPath().equals("/")
                            && query != null && query.contains("error=")) {
                        // access has been denied, nothing to do
                    } else {
                        // Any other request, such as a favicon fetch, gets 404; a denial keeps the
                        // default status and gets an empty body.
                        response.setStatus(HttpStatus.NOT_FOUND_404);
                    }
                    // The callback must be completed here, since nothing was written through the
                    // sink on this branch.
                    callback.succeeded();
                }
                return true;
            }
        });
        updateStatus("Starting HTTP server on " + PORT, null);
        server.start();
    }

    private void stopServerIfRunning() {
        if (server != null && server.isRunning()) {
            try {
                updateStatus("Stopping running server", null);
                server.stop();
                server = null;
            } catch (Exception e) {
                updateStatus("Error: Could not stop running server", e);
            }
        }
    }

    /**
     * Called from the event thread, the worker thread and Jetty threads alike. An exception
     * argument makes the message an error log entry rather than an info entry.
     */
    final void updateStatus(String message, Exception ex) {
        accessTokenLabel.setText(message);
        if (ex != null) {
            LOGGER.error(message, ex);
        } else {
            LOGGER.info(message);
        }
    }

    private void receivedCode(Request request) {
        updateStatus("Received authorization", null);
        try {
            // The tokens land in nodeSettings and are persisted only when the dialog is saved
            // through saveAdditionalSettingsTo.
            flow.saveToken(request, nodeSettings);
            // the token is shown in the dialog, but not written to the log
            accessTokenLabel.setText("Access token: " + nodeSettings.accessToken.getStringValue());
            LOGGER.info("Access token received");
        } catch (Exception e) {
            // The failure is caught here, so the handler still answers the browser with the
            // access-granted page.
            updateStatus("Could not get access token: " + e.getMessage(), e);
        }
    }

    private static String getAccessGrantedHtml() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                OAuthNodeDialog.class.getResourceAsStream("AccessGranted.html"), StandardCharsets.UTF_8))) {
            // Lines are joined with "\n", so a trailing line break in the resource is dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

}
