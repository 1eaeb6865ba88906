package ws.alnodex.nodes;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class XPathUtils {

	/**
	 * Evaluates an XPath expression on a node.
	 *
	 * @param returnType One of the {@link javax.xml.xpath.XPathConstants}.
	 * @return The result of that type, e.g. a {@link Node} or null for {@code NODE}.
	 * @throws IllegalArgumentException When the expression is invalid.
	 */
	public static Object xPath(Node node, String expression, QName returnType) {
		try {
			// A new factory and a new XPath object are made on each call, so no XPath object is
			// shared between calls.
			return XPathFactory.newInstance().newXPath().evaluate(expression, node, returnType);
		} catch (XPathExpressionException e) {
			// The checked exception is wrapped in an unchecked one, and the expression is kept in
			// the message.
			throw new IllegalArgumentException("Invalid XPath expression: " + expression, e);
		}
	}

	private XPathUtils() {
		// Utility class.
	}
}
