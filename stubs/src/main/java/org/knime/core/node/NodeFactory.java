// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): creates a node's model, dialog and description.
package org.knime.core.node;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class NodeFactory<T extends NodeModel> {

	public abstract T createNodeModel();

	protected abstract int getNrNodeViews();

	public abstract NodeView<T> createNodeView(int viewIndex, T nodeModel);

	protected abstract boolean hasDialog();

	protected abstract NodeDialogPane createNodeDialogPane();

	/**
	 * Reads the description from the XML file named after the factory class, next to it.
	 *
	 * @throws FileNotFoundException when there is no such file
	 */
	protected NodeDescription createNodeDescription() throws SAXException, IOException, XmlException {
		String name = getClass().getSimpleName() + ".xml";
		try (InputStream in = getClass().getResourceAsStream(name)) {
			if (in == null) {
				throw new FileNotFoundException("No node description " + name + " next to " + getClass().getName());
			}
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			return new NodeDescription() {
				@Override
				public Element getXMLDescription() {
					return element;
				}
			};
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}
}
