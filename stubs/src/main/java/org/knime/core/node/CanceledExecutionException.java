// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): an execution the user canceled.
package org.knime.core.node;

public class CanceledExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CanceledExecutionException(final String message) {
		super(message);
	}
}
