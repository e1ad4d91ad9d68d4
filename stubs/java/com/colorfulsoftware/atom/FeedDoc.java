/*
 * Stand-in for FeedDoc of Atomsphere (com.colorfulsoftware.atom), which no registry serves:
 * reads an Atom 1.0 feed with the JDK's XML parser. Only the members the plug-in calls.
 */
package com.colorfulsoftware.atom;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FeedDoc {

	static final String ATOM = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

	private String encoding;

	public void setEncoding(final String encoding) {
		this.encoding = encoding;
	}

	public Feed readFeedToBean(final URL url) throws Exception {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try (InputStream in = url.openStream()) {
			final InputSource source = new InputSource(in);
			source.setEncoding(encoding);
			return new Feed(factory.newDocumentBuilder().parse(source).getDocumentElement());
		}
	}

	static List<Element> children(final Element parent) {
		final List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Element child(final Element parent, final String name) {
		for (final Element e : children(parent)) {
			if (ATOM.equals(e.getNamespaceURI()) && name.equals(e.getLocalName())) {
				return e;
			}
		}
		return null;
	}

	static String text(final Element parent, final String name) {
		final Element e = child(parent, name);
		return e == null ? "" : e.getTextContent().trim(); //$NON-NLS-1$
	}
}
