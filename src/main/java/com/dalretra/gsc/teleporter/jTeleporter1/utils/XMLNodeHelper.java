package com.dalretra.gsc.teleporter.jTeleporter1.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLNodeHelper extends XMLHelper {

	protected Node m_root = null;

	/**
	 * Leaves the root null. Every accessor dereferences m_root, so a root must be supplied before
	 * use.
	 */
	public XMLNodeHelper() {
		m_root = null;
	}

	public XMLNodeHelper(Node root) {
		m_root = root;

	}

	/**
	 * Uses the same entity settings as the file loaders.
	 */
	public XMLNodeHelper(String strXML) throws DocumentException {
		Document doc = createReader().read(new StringReader(strXML));
		m_root = doc.getRootElement();
	}

	/**
	 * A null XPath returns the root's own text.
	 */
	public String getString(String strXpath) {
		if (strXpath == null) {
			return m_root.getText();
		}
		Node node = m_root.selectSingleNode(strXpath);
		if (node == null) {
			// null means nothing matched.
			return null;
		}
		return node.getText();
	}

	public void setString(String strXpath, String value) {
		// A non-null value creates any missing path. A null value removes the first matching node
		// instead.
		if (value != null) {
			setString(m_root, strXpath, value);
		} else {
			Node node = m_root.selectSingleNode(strXpath);
			if (node != null) {
				node.getParent().remove(node);
			}
		}
	}

	public Node getRootNode() {
		return m_root;
	}

	/**
	 * Creates and returns an XMLHelper from a given XML string starting from
	 * the root node.
	 * 
	 * @param strXML
	 *            String containing the asset settings' XML
	 * 
	 */
	public static XMLNodeHelper loadHelperFromString(String strXML)
			throws DocumentException {

		return loadHelperFromString(strXML, null); // from root
	}

	/**
	 * Creates and returns an XMLHelper from a given XML string starting from
	 * the specified node.
	 * 
	 * @param strXml
	 *            String containing the asset settings' XML
	 * @param strXpath
	 *            String containing an XPath for the node to use as root.
	 * 
	 */
	public static XMLNodeHelper loadHelperFromString(String strXml,
			String strXpath) throws DocumentException {

		Document doc = createReader().read(new StringReader(strXml));

		if (strXpath == null) // from root
		{
			return new XMLNodeHelper(doc.getRootElement());
		}

		// If the XPath matches nothing, the helper's root is null.
		return new XMLNodeHelper(doc.selectSingleNode(strXpath));// from given
																	// XPath
	}

	/**
	 * Saves this instance's Xml content to disk.
	 * 
	 * @param filePath
	 *            A String containing a valid file path.
	 * 
	 */
	public void saveXML(String filePath) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = new XMLWriter(new FileOutputStream(filePath), format);
		writer.write(m_root);
		// Closing the writer also closes the file stream.
		writer.close();
	}

	/**
	 * Prints this instance's Xml content formatted to the sdtout.
	 * 
	 * 
	 */
	public void printXML() throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = new XMLWriter(System.out, format);
		writer.write(m_root);
		// Only flushes, so System.out stays open.
		writer.flush();
	}

}
