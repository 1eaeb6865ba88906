// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): settings that cannot be used.
package org.knime.core.node;

public class InvalidSettingsException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSettingsException(final String message) {
		super(message);
	}

	public InvalidSettingsException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
