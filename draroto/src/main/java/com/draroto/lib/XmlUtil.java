package com.draroto.lib;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtil {

	public static class XmlUtilException extends MatrixLibException {
		public XmlUtilException(Exception cause, String message) {
			super(cause, message);
		}
	}

	/**
	 * Parses a text as an XML document.
	 */
	public static Document stringToXmlDoc(String xml) throws XmlUtilException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception ex) {
			throw new XmlUtilException(ex, "Not an XML document");
		}
	}

	/**
	 * The first child element of parent with that name, or null.
	 */
	public static Element getFirstChildElement(Element parent, String name) {
		return nextElement(parent.getFirstChild(), name);
	}

	/**
	 * The next sibling element of element with that name, or null.
	 */
	public static Element getNextSiblingElement(Element element, String name) {
		return nextElement(element.getNextSibling(), name);
	}

	private static Element nextElement(Node node, String name) {
		while (node != null && !(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
