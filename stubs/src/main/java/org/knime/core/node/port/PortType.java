// Stand-in for KNIME Analytics Platform's port type (the host program, which cannot run here).
package org.knime.core.node.port;

/**
 * The kind of data a port carries, named by its port object class.
 */
public final class PortType {

	private final Class<? extends PortObject> portObjectClass;

	public PortType(final Class<? extends PortObject> portObjectClass) {
		this.portObjectClass = portObjectClass;
	}
}
