/*
 * Creates the model and dialog of the v2 OAuth node, which has no views. Its node description is
 * the static one, with the element whose text is "PLACEHOLDER" replaced by a bulleted list of
 * links to the provider websites in the API registry. The modified XML element is handed out
 * through a DelegateNodeDescription that otherwise forwards to the original description.
 */
package ws.alnodex.nodes.oauth.v2;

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
import ws.alnodex.nodes.oauth.OAuthApiFactoryRegistry;

@SuppressWarnings("null")
public class OAuthNode2Factory extends NodeFactory<OAuthNode2Model> {

    @Override
    public OAuthNode2Model createNodeModel() {
        return new OAuthNode2Model();
    }

    @Override
    protected int getNrNodeViews() {
        // With zero views, a view should not be requested; createNodeView throws if it is.
        return 0;
    }

    @Override
    public NodeView<OAuthNode2Model> createNodeView(final int viewIndex, final OAuthNode2Model nodeModel) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean hasDialog() {
        return true;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new OAuthNode2Dialog();
    }

    @Override
    protected NodeDescription createNodeDescription() throws SAXException, IOException, XmlException {
        final NodeDescription description = super.createNodeDescription();

        // Here we insert links for specific OAuth
        // providers into the node description.
        // We load the description, modify it and inject
        // our modified XML (implemented via DelegateNodeDescription).
        final Element xmlDescription = description.getXMLDescription();
        // The element is modified in place; the delegate below returns this same modified element.
        augmentXmlDescription(xmlDescription);

        return new DelegateNodeDescription(description) {
                @Override
                public Element getXMLDescription() {
                    return xmlDescription;
                }
            };
    }

    /**
     * The XPath matches any element whose whitespace-normalized text is exactly "PLACEHOLDER", and
     * the NODE result type yields the first match. Without a match, a coding message is logged and
     * the description stays unchanged.
     */
    private static void augmentXmlDescription(final Element xmlDescription) {
        final Document document = xmlDescription.getOwnerDocument();
        // find placeholder element in XML description
        final Node placeholder = (Node)XPathUtils.xPath(document, "//*[normalize-space() = 'PLACEHOLDER']", XPathConstants.NODE);
        if (placeholder == null) {
            NodeLogger.getLogger(OAuthNode2Factory.class).coding("PLACEHOLDER element is missing -- cannot insert dynamic parts into description.");
            return;
        }

        // Each API adds one list item whose link text is its UI name and whose target is its
        // website URL. The list is inserted before the placeholder; with no APIs no list is
        // created, and the placeholder is still removed below.
        final List<OAuthApiFactoryRegistry.OAuthAPI> apis = OAuthApiFactoryRegistry.getApis(true);
        if (!apis.isEmpty()) {
            final Element ul = document.createElement("ul");
             apis.stream().forEach(api -> {
                 final Element li = document.createElement("li");

                 final Element anchor = document.createElement("a");
                 anchor.appendChild(document.createTextNode(api.getNameForUI()));
                 anchor.setAttribute("href", api.getWebsiteUrl());
                 li.appendChild(anchor);

                 ul.appendChild(li);
             });

             placeholder.getParentNode().insertBefore(ul, placeholder);
        }

        // either way, remove the placeholder
        placeholder.getParentNode().removeChild(placeholder);
    }

}
