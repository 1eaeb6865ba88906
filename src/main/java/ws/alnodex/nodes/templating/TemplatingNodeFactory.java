/*
 * Builds the node's parts around the one TemplateEngine a subclass passes in. Every model it
 * creates and the dialog share that same engine instance. The node declares a dialog and no views.
 */
package ws.alnodex.nodes.templating;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public abstract class TemplatingNodeFactory extends NodeFactory<TemplatingNodeModel> {
	private final TemplateEngine templateEngine;

	protected TemplatingNodeFactory(TemplateEngine templateEngine) {
		this.templateEngine = templateEngine;
	}

	@Override
	public final TemplatingNodeModel createNodeModel() {
		return new TemplatingNodeModel(templateEngine);
	}

	@Override
	protected final int getNrNodeViews() {
		return 0;
	}

	@Override
	public final NodeView<TemplatingNodeModel> createNodeView(int viewIndex, TemplatingNodeModel nodeModel) {
		// No views are offered, since getNrNodeViews returns 0, so any call here throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	protected final boolean hasDialog() {
		return true;
	}

	@Override
	protected final NodeDialogPane createNodeDialogPane() {
		return new TemplatingNodeDialog(templateEngine);
	}
}
