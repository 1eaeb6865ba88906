/*
 * Registers the custom OAuth node with the framework by creating its CustomOAuthNodeModel and its
 * CustomOAuthNodeDialog. It declares zero views, so createNodeView throws if it is ever called.
 */
package ws.alnodex.nodes.oauth.custom;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class CustomOAuthNodeFactory extends NodeFactory<CustomOAuthNodeModel> {

	@Override
	public CustomOAuthNodeModel createNodeModel() {
		return new CustomOAuthNodeModel();
	}

	@Override
	protected int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView<CustomOAuthNodeModel> createNodeView(int viewIndex, CustomOAuthNodeModel nodeModel) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean hasDialog() {
		return true;
	}

	@Override
	protected NodeDialogPane createNodeDialogPane() {
		return new CustomOAuthNodeDialog();
	}

}
