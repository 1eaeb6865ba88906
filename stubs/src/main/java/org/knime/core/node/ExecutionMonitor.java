// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): progress reporting during execution.
package org.knime.core.node;

public class ExecutionMonitor {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(ExecutionMonitor.class);

	public void setProgress(final String message) {
		// This stub only logs the message, whereas KNIME shows it as the node's progress.
		LOGGER.debug("Progress: " + message);
	}
}
