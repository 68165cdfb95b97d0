package monitor.architecture.nios2.config;

import java.util.Objects;

import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the system and program configurations share: the changed state and the reading and
 * writing of their elements.
 */
abstract class ConfigBase {
	/** Whether a setter changed a value since creation, load or save. */
	protected boolean changed;

	/**
	 * Returns whether a setter changed a value since this configuration was created, loaded or
	 * saved.
	 */
	public boolean hasChanged() {
		return changed;
	}

	/**
	 * Notes a change when a new value differs from the old one and returns the new value.
	 */
	protected <T> T change(T oldValue, T newValue) {
		changed |= !Objects.equals(oldValue, newValue);
		return newValue;
	}

	/**
	 * Appends to an element one child element per name and text pair, leaving out null texts.
	 */
	static void addTexts(Document doc, Element parent, String... namesAndTexts) {
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			if (namesAndTexts[i + 1] != null) {
				parent.appendChild(doc.createElement(namesAndTexts[i])).setTextContent(namesAndTexts[i + 1]);
			}
		}
	}

	/**
	 * Returns the first child element of a name.
	 * 
	 * @throws ConfigurationSerializeException if there is none.
	 */
	static Element getChild(Element parent, String name) throws ConfigurationSerializeException {
		Element child = findChild(parent, name);
		if (child == null) {
			throw new ConfigurationSerializeException("Invalid configuration file: no '" + name + "' element.");
		}
		return child;
	}

	/**
	 * Returns the first child element of a name, null if there is none.
	 */
	static Element findChild(Element parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(name)) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * Returns the trimmed text of the first child element of a name, or a default if there is
	 * none.
	 */
	static String getText(Element parent, String name, String defaultText) {
		Element child = findChild(parent, name);
		return child == null ? defaultText : child.getTextContent().trim();
	}
}
