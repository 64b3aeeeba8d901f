package com.dalretra.gsc.teleporter.jTeleporter1.utils;

import java.io.FileWriter;
import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLHelper {

	/**
	 * @param root
	 *            Root node to set
	 * @param strXPath
	 *            String node name or xPath to set
	 * @param strValue
	 *            Value text to set
	 */
	public static Node setString(Node root, String strXPath, String strValue) {

		// The path is resolved relative to root. Missing nodes along it are created.
		Node node = root.selectSingleNode("./" + strXPath);
		if (node == null) {
			node = getCreatePath(root, strXPath);
		}
		node.setText(strValue);
		return node;
	}

	/**
	 * @param root
	 *            Root node to extract
	 * @param strNodeName
	 *            String node name or xPath to extract
	 * @returns The string value of the given element or null if not found
	 */

	public static String getString(Node root, String strNodeName) {
		// Returns null when nothing matches. Otherwise it returns the text of the first match.
		Node node = root.selectSingleNode("./" + strNodeName);
		if (node == null) {
			return null;
		}
		return node.getText();

	}

	public static Node getCreatePath(Node root, String strXPath) {

		/*
		 * This function is a bit hairy. The intent is to given a specific XPath
		 * create all the intermediate nodes to get to the specified value. So if
		 * /a/b/c is set to get value then we should have created a, b, c where
		 * stepwise selectNode("a") returns nothing we create the path.
		 */

		Node node = root.selectSingleNode("./" + strXPath);
		// An existing path is returned unchanged.
		if (node != null) {
			return node;
		}

		// A leading, trailing or doubled slash yields empty segments, which are skipped.
		String[] vstrElements = strXPath.split("/");
		// root must be an Element.
		Element rn = (Element) root;
		for (String strElement : vstrElements) {
			if (strElement.equals("")) {
				continue;
			}
			// Remember the root node could a leaf node
			if (strElement.indexOf("@") == 0) {
				// A missing attribute is added and returned.. we should be at
				// the leaf
				String strAN = strElement.substring(1);
				if (rn.attribute(strAN) == null) {
					rn.addAttribute(strAN, "");
					node = rn.attribute(strAN);
					return node;
				}
			}
			// See if next node exists
			node = rn.selectSingleNode(strElement);
			if (node == null) {
				// Not found.. create and move to new nde
				rn = rn.addElement(strElement);
			} else {
				rn = (Element) node;
			}
		}
		// The returned node is the last element reached.
		return rn;
	}

	/**
	 * Creates a SAXReader that does not resolve external entities.
	 */
	protected static SAXReader createReader() throws DocumentException {
		// Both external entity features are switched off. A parser that rejects either feature
		// causes an error that surfaces as DocumentException.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader;
	}

	/**
	 * Loads an XML Document from a file.
	 * 
	 * @param filePath
	 *            File path.
	 * 
	 * 
	 */
	public static Document getXmlDocument(String filePath) throws DocumentException {
		SAXReader reader = createReader();
		Document document = reader.read(filePath);
		return document;
	}

	/**
	 * Loads an XML Document from a Reader.
	 * 
	 * @param reader
	 *            Any valid Reader.
	 * 
	 * 
	 */
	public static Document getXmlDocument(Reader reader)
			throws DocumentException {
		SAXReader saxReader = createReader();
		Document document = saxReader.read(reader);
		return document;
	}

	/**
	 * A sample for unit testing. Loads and XML config file and prints the
	 * asset settings section as unformatted xml.
	 * 
	 * @param args
	 *            Command line arguments. Not used.
	 */
	public static void main(String[] args) {
		try {

			String strFilePath = "C:\\Documents and"
					+ " Settings\\jdoe\\workspace\\JTeleporter\\config.xml";

			Document xmlDoc = XMLHelper
					.getXmlDocument(strFilePath);
			Element root = xmlDoc.getRootElement();
			// The whole document is written out, not just the Audio section.
			FileWriter out = new FileWriter("C:\\configOut.xml");
			Node audioNode = root.selectSingleNode("assetTypeSettings/Audio");
			System.out.print(audioNode.asXML());
			System.out.println(getString(root, "assetTypeSettings/Audio"));
			xmlDoc.write(out);
			out.close();

		} catch (Exception ex) {

			System.out.println("Sorry, no luck.");
			ex.printStackTrace();

		}

	}
}
