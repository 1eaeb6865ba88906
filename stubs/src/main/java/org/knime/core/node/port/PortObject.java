// Stand-in for KNIME Analytics Platform's port object type (the host program, which cannot run here).
package org.knime.core.node.port;

/**
 * Data handed from one node to the next through a port.
 */
public interface PortObject {
}
