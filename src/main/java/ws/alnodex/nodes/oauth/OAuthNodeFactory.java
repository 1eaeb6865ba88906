/*
 * Creates the model and dialog of the deprecated OAuth node, which has no views. It also rewrites
 * the node description when that description is built. The element whose whole text is PLACEHOLDER
 * is replaced by a list that links each non-deprecated API name to its website. The altered
 * element is returned through a DelegateNodeDescription that passes every other part through
 * unchanged.
 */
package ws.alnodex.nodes.oauth;

import java.io.IOException;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.apache.xmlbeans.XmlException;
import org.knime.core.node.DelegateNodeDescription;
import org.knime.core.node.NodeDescription;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ws.alnodex.nodes.XPathUtils;

/**
 * <p>
 * Node factory for the "OAuth" node.
 * </p>
 *
 */
@Deprecated
public class OAuthNodeFactory extends NodeFactory<OAuthNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public OAuthNodeModel createNodeModel() {
        return new OAuthNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<OAuthNodeModel> createNodeView(final int viewIndex, final OAuthNodeModel nodeModel) {
        // getNrNodeViews returns zero, so there is no valid view index to serve.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new OAuthNodeDialog();
    }

    @Override
    protected NodeDescription createNodeDescription() throws SAXException, IOException, XmlException {
        NodeDescription description = super.createNodeDescription();
        Element xmlDescription = description.getXMLDescription();
        // The element is changed in place inside its owner document before the wrapper is built.
        augmentXmlDescription(xmlDescription);
        return new DelegateNodeDescription(description) {
            @Override
            public Element getXMLDescription() {
                return xmlDescription;
            }
        };
    }

    private static void augmentXmlDescription(Element xmlDescription) {
        Document document = xmlDescription.getOwnerDocument();
        // The text is trimmed and its whitespace collapsed before comparing, and the first match
        // in document order is taken. An ancestor whose only text is PLACEHOLDER also matches and
        // comes first, for example the outer element of a PLACEHOLDER wrapped in one inner
        // element.
        Node placeholder =
                (Node)XPathUtils.xPath(document, "//*[normalize-space() = 'PLACEHOLDER']", XPathConstants.NODE);
        if (placeholder == null) {
            NodeLogger.getLogger(OAuthNodeFactory.class)
                    .coding("PLACEHOLDER element is missing -- cannot insert dynamic parts into description.");
        }
        List<OAuthApiFactoryRegistry.OAuthAPI> apis = OAuthApiFactoryRegistry.getApis();
        // With no APIs, no list is inserted, but the placeholder is still removed below.
        if (!apis.isEmpty()) {
            Element ul = document.createElement("ul");
            apis.stream().forEach(api -> {
                Element li = document.createElement("li");
                Element anchor = document.createElement("a");
                anchor.appendChild(document.createTextNode(api.getName()));
                anchor.setAttribute("href", api.getWebsiteUrl());
                li.appendChild(anchor);
                ul.appendChild(li);
            });
            // Inserting before the placeholder and then removing it puts the list exactly where
            // the placeholder stood.
            placeholder.getParentNode().insertBefore(ul, placeholder);
        }
        placeholder.getParentNode().removeChild(placeholder);
    }
}
