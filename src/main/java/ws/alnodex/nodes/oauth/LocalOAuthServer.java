package ws.alnodex.nodes.oauth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.knime.core.node.NodeLogger;

/**
 * A local web server that spins up on a local port and has only one, very simple, purpose: accepting callback
 * responses from the authorization page in the browser.
 *
 */
public final class LocalOAuthServer {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(LocalOAuthServer.class);

    /**
     * Registry of running servers keyed by port, guarded by the class monitor in start and stop.
     */
    private static final Map<Integer, LocalOAuthServer> INSTANCES = new HashMap<>();

    private final Server server;

    private final int port;

    private final OAuthFlow flow;

    /**
     * Both callbacks default to no-ops so the server can receive requests before any listener is
     * registered.
     */
    private BiConsumer<String, Exception> statusUpdateConsumer = (message, exception) -> {
        // empty
    };

    private Consumer<OAuthFlow.OAuthData> tokenConsumer = token -> {
        // empty
    };

    private LocalOAuthServer(Server server, int port, OAuthFlow flow) {
        this.server = server;
        this.port = port;
        this.flow = flow;
    }

    /**
     * Fails when this class already holds a server for the port; the entry is put only after
     * server.start() succeeded, so a failed start leaves the port free for a later attempt.
     */
    public static synchronized LocalOAuthServer start(int port, OAuthFlow flow) throws Exception {
        if (INSTANCES.containsKey(port)) {
            throw new IllegalStateException("There is already a server running on port " + port);
        }

        Server server = new Server(port);

        final LocalOAuthServer instance = new LocalOAuthServer(server, port, flow);
        server.setHandler(new Handler.Abstract() {

            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                LOGGER.debugWithFormat("%s", request);
                // Token extraction runs before the response is written, so the browser sees the
                // success page only after the token exchange has been attempted, even when it
                // failed.
                if (flow.validCallbackResponse(request)) {
                    instance.receivedCode(request);
                    response.setStatus(HttpStatus.OK_200);
                    response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html;charset=utf-8");
                    Content.Sink.write(response, true, getAccessGrantedHtml(), callback);
                } else if (request.getHttpURI().getPath().equals("/") && request.getHttpURI().getQuery() != null && request.getHttpURI().getQuery().contains("error=")) {
                    // possible login error
                    callback.succeeded();
                } else {
                    // A 404 status is set and the request is completed without content.
                    response.setStatus(HttpStatus.NOT_FOUND_404);
                    callback.succeeded();
                }
                return true;
            }
        });
        server.start();
        INSTANCES.put(port, instance);
        return instance;
    }

    /**
     * Removes the port entry even if the server was not running; an exception while stopping is
     * reported to the status consumer and leaves the entry in place.
     */
    public void stop() {
        try {
            if (server.isRunning()) {
                statusUpdateConsumer.accept("Stopping running server", null);
                server.stop();
            }
            synchronized (LocalOAuthServer.class) {
                INSTANCES.remove(port);
            }
        } catch (Exception e) {
            statusUpdateConsumer.accept("Error: Could not stop running server", e);
        }
    }

    /**
     * Reads the success page from a resource next to this class on every callback, joining lines
     * with a newline.
     */
    private static String getAccessGrantedHtml() throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(LocalOAuthServer.class.getResourceAsStream("AccessGranted.html"),
                        StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * Exceptions from the token exchange go to the status consumer, so the HTTP handler still
     * answers with the success page.
     */
    private void receivedCode(Request request) {
        statusUpdateConsumer.accept("Received authorization", null);
        try {
            OAuthFlow.OAuthData oauthToken = flow.extractToken(request);
            tokenConsumer.accept(oauthToken);
        } catch (Exception e) {
            statusUpdateConsumer.accept("Could not get access token: " + e.getMessage(), e);
        }
    }

    /**
     * Null is rejected so the consumer fields are never null when invoked.
     */
    public void onUpdateStatus(BiConsumer<String, Exception> statusUpdateConsumer) {
        this.statusUpdateConsumer = Objects.requireNonNull(statusUpdateConsumer);
    }

    public void onReceivedCode(Consumer<OAuthFlow.OAuthData> tokenConsumer) {
        this.tokenConsumer = Objects.requireNonNull(tokenConsumer);
    }
}
