/*
 * Stand-in for Feed of Atomsphere (com.colorfulsoftware.atom): the feed's title and entries.
 */
package com.colorfulsoftware.atom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Feed {

	private final Text title;

	private final List<Entry> entries = new ArrayList<>();

	Feed(final Element feed) {
		title = new Text(FeedDoc.child(feed, "title")); //$NON-NLS-1$
		for (final Element e : FeedDoc.children(feed)) {
			if (FeedDoc.ATOM.equals(e.getNamespaceURI()) && "entry".equals(e.getLocalName())) { //$NON-NLS-1$
				entries.add(new Entry(e));
			}
		}
	}

	public Text getTitle() {
		return title;
	}

	public List<Entry> getEntries() {
		return entries;
	}
}
