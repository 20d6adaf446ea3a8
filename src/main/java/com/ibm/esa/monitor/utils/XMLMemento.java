package com.ibm.esa.monitor.utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class implements a simple memento pattern for persistence of object
 * state.
 */
public final class XMLMemento implements IMemento{
	static final long serialVersionUID = 10000;

	private static final String COPYRIGHT =
		"(C) Copyright IBM Corp. 2006.";

	/**
	 * A factory method that creates a <code>XMLMemento</code> from a file
	 * for read-only access.
	 * 
	 * @param aFile the file containing the XML
	 */
	public static XMLMemento createReadRoot(File aFile) throws Exception {
		// The reader is closed whether parsing returns or fails. The returned memento holds the
		// whole DOM tree, so nothing reads the file afterwards. FileReader decodes with the
		// platform default charset.
		FileReader reader = null;
		try {
			reader = new FileReader(aFile);
			return createReadRoot(reader);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					//nothing to do 
				}
			}
		}
	}
	
	/**
	 * A factory method that creates a <code>XMLMemento</code> from a reader
	 * for read-only access.
	 * 
	 * @param aReader the reader supplying the XML
	 */
	public static XMLMemento createReadRoot(Reader aReader)
			throws Exception {
		return createReadRoot(aReader, null);
	}

	/**
	 * A factory method that creates a <code>XMLMemento</code> from a reader
	 * for read-only access.
	 * 
	 * @param aReader the reader supplying the XML
	 * @param aSystemId the system id of the input, or <code>null</code>
	 * @exception IOException if there is a problem reading the input
	 * @exception SAXException if there is a problem parsing the input
	 */
	public static XMLMemento createReadRoot(Reader aReader, String aSystemId)
			throws IOException, SAXException {
		// A new factory is made on each call, so feature settings are never shared between
		// callers.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs from being resolved
		try {
			// All three features sit in one try block. If the parser rejects one, the remaining
			// setFeature calls are skipped and parsing goes on with the parser's defaults for
			// them.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		DocumentBuilder parser = null;
		try {
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Configuration failures become unchecked, so callers only handle reading and parsing
			// errors.
			throw new RuntimeException(NLS.bind(
				Messages.xmlmemento_builder_error,
				e));
		}
		InputSource source = new InputSource(aReader);
		// The system id serves as the base for resolving relative references in the input.
		if (aSystemId != null) {
			source.setSystemId(aSystemId);
		}
		Document document = parser.parse(source);
		// The root memento wraps the document element, so children are reached from the top-level
		// tag.
		return new XMLMemento(document, document.getDocumentElement());
	}

	/**
	 * A factory method that creates a new <code>XMLMemento</code> for
	 * write-only access.
	 * 
	 * @param aType the type
	 * @return a new memento
	 */
	public static XMLMemento createWriteRoot(String aType) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder parser = null;
		try {
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(NLS.bind(
				Messages.xmlmemento_builder_error,
				e));
		}
		Document document = parser.newDocument();
		// createElement throws a DOMException if aType is not a legal XML name, for example one
		// containing a space.
		Element element = document.createElement(aType);
		document.appendChild(element);
		return new XMLMemento(document, element);
	}

	/** 
	 * The document.
	 **/
	private Document document;

	/**
	 * The element.
	 **/
	private Element element;

	/**
	 * Creates a new root memento on an element.
	 * 
	 * @param aDocument the document
	 * @param anElement the element
	 */
	public XMLMemento(Document aDocument, Element anElement) {
		// Every memento created from this one shares the same Document, so a write through any
		// child appears when the root is written. anElement must belong to aDocument.
		document = aDocument;
		element = anElement;
	}

	/*
	 * @see IMemento#createChild(String)
	 */
	public IMemento createChild(String aType) {
		Element child = document.createElement(aType);
		element.appendChild(child);
		return new XMLMemento(document, child);
	}

	/*
	 * @see IMemento#getChild(String)
	 */
	public IMemento getChild(String aType) {
		// Only the first direct child is returned; later elements of the same type are reached
		// through getChildren.
		IMemento[] children = getChildren(aType);
		return children.length == 0 ? null : children[0];
	}

	/*
	 * @see IMemento#getChildren(String)
	 */
	public IMemento[] getChildren(String aType) {
		// getElementsByTagName matches descendants at any depth in document order, so only those
		// whose parent is this element count as children. An absent type gives an empty array,
		// never null.
		NodeList children = element.getElementsByTagName(aType);
		int size = children.getLength();
		List results = new ArrayList();
		for (int nX = 0; nX < size; nX++) {
			if (children.item(nX).getParentNode() == element) {
				results.add(new XMLMemento(document, (Element) children.item(nX)));
			}
		}
		return (IMemento[]) results.toArray(new IMemento[results.size()]);
	}

	/*
	 * @see IMemento#getFloat(String, float)
	 */
	public float getFloat(String aKey, float aDefaultValue) {
		// DOM returns an empty string for a missing attribute, so a missing key reaches parseFloat
		// and falls back to the default through NumberFormatException.
		String strValue = element.getAttribute(aKey);
		if (strValue == null) {
			return aDefaultValue;
		}
		try {
			return Float.parseFloat(strValue);
		} catch (NumberFormatException e) {
			return aDefaultValue;
		}
	}

	/*
	 * @see IMemento#getDouble(String, double)
	 */
	public double getDouble(String aKey, double aDefaultValue) {
		String strValue = element.getAttribute(aKey);
		if (strValue == null) {
			return aDefaultValue;
		}
		try {
			return Double.parseDouble(strValue);
		} catch (NumberFormatException e) {
			return aDefaultValue;
		}
	}

	/*
	 * @see IMemento#getInt(String, int)
	 */
	public int getInt(String aKey, int aDefaultValue) {
		String strValue = element.getAttribute(aKey);
		if (strValue == null) {
			return aDefaultValue;
		}
		try {
			// A value written by setLong beyond the int range, such as 5000000000, or a value like
			// "3.0" written by setDouble, fails parseInt and yields the default.
			return Integer.parseInt(strValue);
		} catch (NumberFormatException e) {
			return aDefaultValue;
		}
	}

	/*
	 * @see IMemento#getLong(String, long)
	 */
	public long getLong(String aKey, long aDefaultValue) {
		String strValue = element.getAttribute(aKey);
		if (strValue == null) {
			return aDefaultValue;
		}
		try {
			return Long.parseLong(strValue);
		} catch (NumberFormatException e) {
			return aDefaultValue;
		}
	}

	/*
	 * @see IMemento#getString(String)
	 */
	public String getString(String aKey) {
		return element.getAttribute(aKey);
	}

	/*
	 * @see IMemento#getString(String, String)
	 */
	public String getString(String aKey, String aDefaultValue) {
		if (element.hasAttribute(aKey)) {
			return element.getAttribute(aKey);
		}
		return aDefaultValue;
	}

	/*
	 * @see IMemento#getText()
	 */
	public String getText() {
		Node node = getTextNode(element);
		if (node != null) {
			return node.getNodeValue();
		}
		return null;
	}

	/*
	 * @see IMemento#setFloat(String, float)
	 */
	public void setFloat(String aKey, float aValue) {
		// String.valueOf writes forms such as "NaN" and "Infinity", which Float.parseFloat reads
		// back.
		element.setAttribute(aKey, String.valueOf(aValue));
	}
	
	/*
	 * @see IMemento#setDouble(String, double)
	 */
	public void setDouble(String aKey, double aValue) {
		element.setAttribute(aKey, String.valueOf(aValue));
	}

	/*
	 * @see IMemento#setInt(String, int)
	 */
	public void setInt(String aKey, int aValue) {
		element.setAttribute(aKey, String.valueOf(aValue));
	}

	/*
	 * @see IMemento#setLong(String, long)
	 */
	public void setLong(String aKey, long aValue) {
		element.setAttribute(aKey, String.valueOf(aValue));
	}

	/*
	 * @see IMemento#setString(String, String)
	 */
	public void setString(String aKey, String aValue) {
		// A null value leaves any existing attribute unchanged rather than removing it.
		if (aValue != null) {
			element.setAttribute(aKey, aValue);
		}
	}

	/*
	 * @see IMemento#setText(String)
	 */
	public void setText(String aData) {
		// Only the first text node is replaced; any other text nodes stay as they are.
		Node node = getTextNode(element);
		if (node == null) {
			// Inserting before the first child keeps the text ahead of any child elements. When
			// the element has no children, getFirstChild is null and insertBefore appends.
			element.insertBefore(document.createTextNode(aData), element.getFirstChild());
		}
		else {
			node.setNodeValue(aData);
		}
	}

	/*
	 * @see IMemento#copyTo(IMemento)
	 */
	public void copyTo(IMemento anIMemento) {
		// Copying is not supported; every call throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Saves this memento's document current field values to the given
	 * writer.
	 * For a detailed discussion of the <code>pretty</code>, see {@link
	 * DOMWriter DOMWriter}.
	 * 
	 * @param aWriter the output writer
	 * @exception IOException if there is a problem writing the file
	 */
	public void write(Writer aWriter) throws IOException {
		write(aWriter, null, true);
	}

	/**
	 * Saves this memento's document current field values to the given
	 * writer.
	 * For a detailed discussion of the <code>pretty</code>, see {@link
	 * DOMWriter DOMWriter}.
	 * 
	 * @param aWriter the output writer
	 * @param anEncoding the header passed to the writer, or <code>null</code>
	 * @param aPretty <code>true</code> for pretty formatting, <code>false</code>
	 *  for raw speed
	 * @exception IOException if there is a problem writing the file
	 */
	public void write(Writer aWriter, String anEncoding, boolean aPretty)
		throws IOException {
		DOMWriter out = new DOMWriter(aWriter);
		out.setHeader(anEncoding);

		/**
		 * Set the print form.
		 */
		out.setPrettyPrint(aPretty);
		try {
			// close runs even if printing fails.
			out.print(document);
		} finally {
			out.close();
		}
	}

	/**
	 * Saves this memento's document current field values to the given
	 * file.
	 * For a detailed discussion of the <code>pretty</code>, see {@link
	 * DOMWriter DOMWriter}.
	 * 
	 * @param aFile the output file
	 * @param anEncoding the header passed to the writer, or <code>null</code>
	 * @param aPretty <code>true</code> for pretty formatting, 
	 *                 <code>false</code> for raw speed
	 * @exception IOException if there is a problem writing the file
	 */
	public void write(File aFile, String anEncoding, boolean aPretty)
		throws IOException {
		FileWriter outf = null;
		try {
			// FileWriter encodes with the platform default charset, whatever anEncoding says;
			// anEncoding only reaches the DOMWriter as its header.
			outf = new FileWriter(aFile);
			write(outf, anEncoding, aPretty);
		} finally {
			if (outf != null) {
				try {
					outf.close();
				} catch (IOException e) {
					//Nothing to do for closing file.
				}
			}
		}
	}

	/**
	 * Saves this memento's document current field values to the given
	 * file.
	 * For a detailed discussion of the <code>pretty</code>, see {@link
	 * DOMWriter DOMWriter}.
	 *
	 * @param aFile the output file
	 * @exception IOException if there is a problem writing the file
	 */
	public void write(File aFile) throws IOException {
		write(aFile, null, true);
	}

	/**
	 * Returns the first text child of the given element, or
	 * <code>null</code> if it has none.
	 */
	private Node getTextNode(Element anElement) {
		// Only TEXT_NODE children count, so CDATA sections, comments and elements are skipped. In
		// a pretty-printed file, the first text node may be the whitespace before a child element.
		NodeList children = anElement.getChildNodes();
		if (children != null) {
			int sz = children.getLength();
			for (int x = 0; x < sz; x++) {
				Node child = children.item(x);
				if (child.getNodeType() == Node.TEXT_NODE) {
					return child;
				}
			}
			return null;
		}
		return null;
	}

}
