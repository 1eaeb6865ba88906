// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the node logger, writing to standard error.
package org.knime.core.node;

import java.util.Locale;

/**
 * Debug messages are shown only while the system property {@code alnodex.log} is {@code debug}.
 */
public final class NodeLogger {

	private final String name;

	private NodeLogger(final String name) {
		this.name = name;
	}

	private static boolean debugEnabled() {
		return "debug".equalsIgnoreCase(System.getProperty("alnodex.log"));
	}

	public static NodeLogger getLogger(final Class<?> cls) {
		// Named by the simple class name in this stub; KNIME's logger takes the fully qualified
		// class name.
		return new NodeLogger(cls.getSimpleName());
	}

	private void log(final String level, final boolean shown, final Object message, final Throwable t) {
		if (shown) {
			System.err.println(level + " " + name + ": " + message);
			if (t != null && debugEnabled()) {
				t.printStackTrace();
			}
		}
	}

	public void debug(final Object message) {
		log("DEBUG", debugEnabled(), message, null);
	}

	public void debug(final Object message, final Throwable t) {
		log("DEBUG", debugEnabled(), message, t);
	}

	public void debugWithFormat(final String format, final Object... args) {
		if (debugEnabled()) {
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
