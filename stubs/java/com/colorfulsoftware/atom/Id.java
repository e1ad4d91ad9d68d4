/*
 * Stand-in for Id of Atomsphere (com.colorfulsoftware.atom): the entry's IRI.
 */
package com.colorfulsoftware.atom;

import java.io.Serializable;

public class Id implements Serializable {

	private final String atomUri;

	Id(final String atomUri) {
		this.atomUri = atomUri;
	}

	public String getAtomUri() {
		return atomUri;
	}
}
