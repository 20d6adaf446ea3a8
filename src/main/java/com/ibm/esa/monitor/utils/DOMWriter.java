/*
 * Writes a DOM tree as XML text to the wrapped writer through the recursive print(Node), escaping
 * attribute values and text with normalize. With pretty printing on, level is raised while an
 * element's children are written and lowered after, setting how far nested elements and closing
 * tags are indented. A document node starts with a fixed UTF-8 declaration and the optional header
 * comment.
 */
package com.ibm.esa.monitor.utils;

import java.io.PrintWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DOMWriter extends PrintWriter {

	public DOMWriter(Writer writer) {
		super(writer);
		pretty = true;
	}
	
	public DOMWriter(Writer writer, boolean pretty) {
		super(writer);
		this.pretty = pretty;
	}
	
	public boolean isPrettyPrint() {
		return pretty;
	}
	
	public void setPrettyPrint( boolean pretty ) {
		this.pretty = pretty;
	}
	
	
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void print( final Node node ) {
		if ( node == null )
			return;
		int type = node.getNodeType();
		switch( type ) {
		case Node.ELEMENT_NODE:
			print('<');
			print(node.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			int sz = attrs.getLength();
			for (int i = 0; i < sz; i++) {
				Attr attr = (Attr) attrs.item(i);
				print(' ');
				print(attr.getNodeName());
				print("=\"");  
				print(normalize(attr.getNodeValue()));
				print('"');
			}
			// An element with no child nodes is self-closed, as <a/>. One whose only children are
			// comments still gets open and close tags, since comments count as children but print
			// nothing.
			if ( !node.hasChildNodes() ) {
				print("/>");
			} else {
				print(">");
				level++;
				NodeList children = node.getChildNodes();
				// to decide from the previous child:
				// 	 1) if last child was a TEXT node, do not need to preserve indent;
				//   2) if last child was an ELEMENT node, DO NEED to preserve indent.
				boolean indent = true; //no matter the first child be TEXT or ELEMENT, prefer to state indent
				if ( children != null ) {
					sz = children.getLength();
					for (int i = 0; i < sz; i++) {
						Node child = children.item(i);
						switch( child.getNodeType() ) {
						case Node.ELEMENT_NODE:
							if ( pretty && indent )
								indent();
							print(child);
							indent = true;
							break;
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE:
							this.print(child);
							indent = false;
							break;
						case Node.COMMENT_NODE:
							// Comments inside elements are skipped
							break;
						// Other child types, such as entity references and processing
						// instructions, are left out inside an element.
						default:
						} 	// end of inner switch
					}
				}
				level--;
				// The closing tag gets its own indented line unless text or CDATA followed the
				// last child element. So <a>x</a> stays on one line, while <a><b/></a> spreads
				// over three lines with <b/> indented two spaces.
				if ( pretty && indent )
					indent();
				print("</");
				print(node.getNodeName());
				print('>');
			}
			break;
			
		case Node.ENTITY_REFERENCE_NODE:
			print('&');
			print(node.getNodeName());
			print(';');
			break;
			
		// CDATA content is written raw, without escaping.
		case Node.CDATA_SECTION_NODE:
			print("<![CDATA[");
			print(node.getNodeValue());
			print("]]>");
			break;
			
		case Node.TEXT_NODE:
			print(normalize(node.getNodeValue()));
			break;
			
		case Node.PROCESSING_INSTRUCTION_NODE:
			print("<?");
			print(node.getNodeName());
			String data = node.getNodeValue();
			if (data != null && data.length() > 0) {
				print(' ');
				print(data);
			}
			print("?>");
			break;
		case Node.DOCUMENT_NODE:
			println(XML_PREAMBLE);
			if ( header != null ) {
				print("<!-- ");
				print(header);
				println(" -->");
			}
			// note: the xml declaration is fixed (see above) and is not taken from the document
			NodeList children = node.getChildNodes();
			Assert.isNotNull(children);
			sz = children.getLength();
			for (int i = 0; i < sz; i++) {
				print(children.item(i));
			}
			flush();
			break;
		default:
			break;
		}
		flush();
	}
	
	private void indent() {
		println();
		for (int i = 0; i < level; i++) {
			super.print("  ");
		}
	}
	
	
	/**
	 * Writes CR, LF and tab as character references so that an XML parser's attribute
	 * normalization does not turn them into spaces. For example, "a<b" followed by a newline
	 * becomes "a&lt;b&#10;".
	 */
	private String normalize(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		int sz = s.length();
		for (int i = 0; i < sz; i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '<'	:   sb.append("&lt;");   break;
				case '>'	:   sb.append("&gt;");   break;
				case '&'	:   sb.append("&amp;");  break;
				case '"'	:   sb.append("&quot;"); break;
				case '\r'   :   sb.append("&#13;");  break;
				case '\n'   :   sb.append("&#10;");  break;
				case '\t'   :   sb.append("&#09;");  break;
				default	: 
					sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	private static final String COPYRIGHT = "(C) Copyright Sample Vendor 2006.";
	
	private static final String XML_PREAMBLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	private boolean pretty;
	
	private int level;	// for pretty-print 
	
	private String header;
	
	static final long serialVersionUID = 10000L;
}
