/*
 * Stand-in for the text constructs of Atomsphere (com.colorfulsoftware.atom): a title or a
 * content element, of type text or html.
 */
package com.colorfulsoftware.atom;

import java.io.Serializable;

import org.w3c.dom.Element;

public class Text implements Serializable {

	private final String text;

	private final boolean html;

	Text(final Element element) {
		text = element == null ? "" : element.getTextContent(); //$NON-NLS-1$
		html = element != null && "html".equals(element.getAttribute("type")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getText() {
		return text;
	}

	// the content as HTML: html is taken as it is, plain text is escaped
	public String getWellFormedText() {
		return html ? text : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
