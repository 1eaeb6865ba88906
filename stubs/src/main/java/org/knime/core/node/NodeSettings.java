// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a tree of typed
// settings, which the host writes to and reads from a plain XML file of its own.
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Only string, int and boolean leaves and subtrees are held here; KNIME's settings also hold
 * doubles, longs, arrays and other types.
 */
public class NodeSettings implements NodeSettingsRO, NodeSettingsWO {

	/** A leaf: its type ("string", "int", "boolean") and its text, null for a null string. */
	record Entry(String type, String value) {
	}

	private final String key;

	/** Values are {@link Entry} leaves or child {@link NodeSettings}. */
	private final Map<String, Object> entries = new LinkedHashMap<>();

	public NodeSettings(final String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean containsKey(final String entryKey) {
		return entries.containsKey(entryKey);
	}

	Map<String, Object> entries() {
		return entries;
	}

	private String get(final String entryKey, final String type) throws InvalidSettingsException {
		Object entry = entries.get(entryKey);
		if (!(entry instanceof Entry e) || !e.type().equals(type)) {
			throw new InvalidSettingsException(
				(entry == null ? "No " : "No " + type + " ") + "entry for key \"" + entryKey + "\" in settings " + key);
		}
		return e.value();
	}

	@Override
	public String getString(final String entryKey) throws InvalidSettingsException {
		return get(entryKey, "string");
	}

	@Override
	public int getInt(final String entryKey) throws InvalidSettingsException {
		return Integer.parseInt(get(entryKey, "int"));
	}

	@Override
	public boolean getBoolean(final String entryKey) throws InvalidSettingsException {
		return Boolean.parseBoolean(get(entryKey, "boolean"));
	}

	@Override
	public NodeSettings getNodeSettings(final String entryKey) throws InvalidSettingsException {
		if (entries.get(entryKey) instanceof NodeSettings child) {
			return child;
		}
		throw new InvalidSettingsException("No settings for key \"" + entryKey + "\" in settings " + key);
	}

	@Override
	public void addString(final String entryKey, final String value) {
		entries.put(entryKey, new Entry("string", value));
	}

	@Override
	public void addInt(final String entryKey, final int value) {
		entries.put(entryKey, new Entry("int", Integer.toString(value)));
	}

	@Override
	public void addBoolean(final String entryKey, final boolean value) {
		entries.put(entryKey, new Entry("boolean", Boolean.toString(value)));
	}

	@Override
	public NodeSettings addNodeSettings(final String entryKey) {
		NodeSettings child = new NodeSettings(entryKey);
		entries.put(entryKey, child);
		return child;
	}

	/** Writes the tree as XML: {@code <config key>} for subtrees, {@code <entry key type value>} for leaves. */
	public void saveToXML(final File file) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc));
			var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new IOException("Could not write settings to " + file + ": " + e.getMessage(), e);
		}
	}

	private Element toElement(final Document doc) {
		Element config = doc.createElement("config");
		config.setAttribute("key", key);
		entries.forEach((k, v) -> {
			if (v instanceof NodeSettings child) {
				config.appendChild(child.toElement(doc));
			} else {
				Entry e = (Entry)v;
				Element entry = doc.createElement("entry");
				entry.setAttribute("key", k);
				// Types are written under the names this stub stores ("string", "int", "boolean"),
				// whereas KNIME's own settings files use "xstring", "xint" and "xboolean".
				entry.setAttribute("type", e.type());
				if (e.value() == null) {
					entry.setAttribute("isnull", "true");
				} else {
					entry.setAttribute("value", e.value());
				}
				config.appendChild(entry);
			}
		});
		return config;
	}

	public static NodeSettings loadFromXML(final File file) throws IOException {
		try {
			return fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
		} catch (Exception e) {
			throw new IOException("Could not read settings from " + file + ": " + e.getMessage(), e);
		}
	}

	private static NodeSettings fromElement(final Element config) {
		NodeSettings settings = new NodeSettings(config.getAttribute("key"));
		for (Node n = config.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element child) {
				String k = child.getAttribute("key");
				if (child.getTagName().equals("config")) {
					settings.entries.put(k, fromElement(child));
				} else {
					String value = child.hasAttribute("isnull") ? null : child.getAttribute("value");
					settings.entries.put(k, new Entry(child.getAttribute("type"), value));
				}
			}
		}
		return settings;
	}
}
