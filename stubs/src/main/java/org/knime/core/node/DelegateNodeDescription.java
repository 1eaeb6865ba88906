// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a node description that hands on to another one.
package org.knime.core.node;

import org.w3c.dom.Element;

public class DelegateNodeDescription extends NodeDescription {

	private final NodeDescription delegate;

	public DelegateNodeDescription(final NodeDescription delegate) {
		this.delegate = delegate;
	}

	@Override
	public Element getXMLDescription() {
		return delegate.getXMLDescription();
	}
}
