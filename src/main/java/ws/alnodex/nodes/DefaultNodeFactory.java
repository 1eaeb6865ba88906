/*
 * Base for factories of nodes that have no views: it reports zero views and refuses any request to
 * create one.
 */
package ws.alnodex.nodes;

import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * A node factory for nodes without views.
 */
public abstract class DefaultNodeFactory<T extends NodeModel> extends NodeFactory<T> {

	@Override
	protected int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView<T> createNodeView(int viewIndex, T nodeModel) {
		throw new UnsupportedOperationException();
	}
}
