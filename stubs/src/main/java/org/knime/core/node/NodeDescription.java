// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a node's description, an XML element.
package org.knime.core.node;

import org.w3c.dom.Element;

public abstract class NodeDescription {

	public abstract Element getXMLDescription();
}
