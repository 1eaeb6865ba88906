// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the node logger, writing to standard error.
package org.knime.core.node;

import java.util.Locale;

/**
 * Debug messages are shown only when the system property {@code alnodex.log} is {@code debug}.
 */
public final class NodeLogger {

	private static final boolean DEBUG = "debug".equalsIgnoreCase(System.getProperty("alnodex.log"));

	private final String name;

	private NodeLogger(final String name) {
		this.name = name;
	}

	public static NodeLogger getLogger(final Class<?> cls) {
		return new NodeLogger(cls.getSimpleName());
	}

	private void log(final String level, final boolean shown, final Object message, final Throwable t) {
		if (shown) {
			System.err.println(level + " " + name + ": " + message);
			if (t != null && DEBUG) {
				t.printStackTrace();
			}
		}
	}

	public void debug(final Object message) {
		log("DEBUG", DEBUG, message, null);
	}

	public void debug(final Object message, final Throwable t) {
		log("DEBUG", DEBUG, message, t);
	}

	public void debugWithFormat(final String format, final Object... args) {
		if (DEBUG) {
			debug(String.format(Locale.ROOT, format, args));
		}
	}

	public void info(final Object message) {
		log("INFO", true, message, null);
	}

	public void error(final Object message) {
		log("ERROR", true, message, null);
	}

	public void error(final Object message, final Throwable t) {
		log("ERROR", true, message, t);
	}

	public void coding(final Object message) {
		log("CODING", true, message, null);
	}

	public void coding(final Object message, final Throwable t) {
		log("CODING", true, message, t);
	}
}
