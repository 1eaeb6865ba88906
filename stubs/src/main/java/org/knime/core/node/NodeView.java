// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a node's view; the plug-in's nodes have none.
package org.knime.core.node;

public abstract class NodeView<T extends NodeModel> {
}
