/*
 * Stand-in for Attribute of Atomsphere (com.colorfulsoftware.atom): a name and its value.
 */
package com.colorfulsoftware.atom;

import java.io.Serializable;

public class Attribute implements Serializable {

	private final String name;

	private final String value;

	Attribute(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
