// Stand-in for KNIME Analytics Platform's port object spec type (the host program, which cannot run here).
package org.knime.core.node.port;

/**
 * What is known about a port's data before execution.
 */
public interface PortObjectSpec {
}
