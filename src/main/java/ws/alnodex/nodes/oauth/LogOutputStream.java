/*
 * Collects written bytes as characters and sends each completed line, or whatever is buffered when
 * flush is called, as one debug message of the node logger.
 */
package ws.alnodex.nodes.oauth;

import java.io.IOException;
import java.io.OutputStream;

import org.knime.core.node.NodeLogger;

/**
 * An {@link OutputStream} that writes to a KNIME {@link NodeLogger node logger}.
 */
public final class LogOutputStream extends OutputStream {

    private final NodeLogger logger;

    private StringBuilder buffer = new StringBuilder();

    public LogOutputStream(NodeLogger logger) {
        this.logger = logger;
    }

    @Override
    public void write(int b) throws IOException {
        if ((char)b == '\n') {
            this.flush();
        } else {
            buffer.append((char)b);
        }
    }

    @Override
    public void flush() throws IOException {
        logger.debug(buffer.toString());
        // A fresh builder after each message means a flush with nothing buffered logs an empty
        // string.
        buffer = new StringBuilder();
    }

}
