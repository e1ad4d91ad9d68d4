/*
 * Stand-in for Extension of Atomsphere (com.colorfulsoftware.atom): an element of a foreign
 * namespace inside an entry, with its attributes.
 */
package com.colorfulsoftware.atom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class Extension implements Serializable {

	private final String elementName;

	private final List<Attribute> attributes = new ArrayList<>();

	Extension(final Element element) {
		elementName = element.getNodeName();
		final NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			if (!map.item(i).getNodeName().startsWith("xmlns")) { //$NON-NLS-1$
				attributes.add(new Attribute(map.item(i).getNodeName(), map.item(i).getNodeValue()));
			}
		}
	}

	public String getElementName() {
		return elementName;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public Attribute getAttribute(final String name) {
		for (final Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
}
