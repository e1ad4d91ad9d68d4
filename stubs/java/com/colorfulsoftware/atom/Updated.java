/*
 * Stand-in for Updated of Atomsphere (com.colorfulsoftware.atom): an RFC 3339 date.
 */
package com.colorfulsoftware.atom;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.Date;

public class Updated implements Serializable {

	private final Date dateTime;

	Updated(final String dateTime) {
		this.dateTime = Date.from(OffsetDateTime.parse(dateTime).toInstant());
	}

	public Date getDateTime() {
		return dateTime;
	}
}
