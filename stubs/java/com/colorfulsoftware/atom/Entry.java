/*
 * Stand-in for Entry of Atomsphere (com.colorfulsoftware.atom): an Atom entry with its id,
 * updated date, title, content and foreign-namespace extension elements. Serializable, as the
 * plug-in stores entries serialized.
 */
package com.colorfulsoftware.atom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Entry implements Serializable {

	private final Id id;

	private final Updated updated;

	private final Text title;

	private final Text content;

	private final List<Extension> extensions = new ArrayList<>();

	Entry(final Element entry) {
		id = new Id(FeedDoc.text(entry, "id")); //$NON-NLS-1$
		updated = new Updated(FeedDoc.text(entry, "updated")); //$NON-NLS-1$
		title = new Text(FeedDoc.child(entry, "title")); //$NON-NLS-1$
		content = new Text(FeedDoc.child(entry, "content")); //$NON-NLS-1$
		for (final Element e : FeedDoc.children(entry)) {
			if (!FeedDoc.ATOM.equals(e.getNamespaceURI())) {
				extensions.add(new Extension(e));
			}
		}
	}

	public Id getId() {
		return id;
	}

	public Updated getUpdated() {
		return updated;
	}

	public Text getTitle() {
		return title;
	}

	public Text getContent() {
		return content;
	}

	public List<Extension> getExtensions() {
		return extensions;
	}
}
