/*
 * Stand-in for the TreeAge Pro licence module, which is not part of this plug-in. It always
 * refuses: no serial, not perpetual, the licence expired on day 0 (1970-01-01).
 * No key, setting or call makes it answer otherwise.
 */
package com.dradalia.treeagepro.license;

public final class LicenseManager {

	private LicenseManager() {}

	public static Object get(final int key, final Object[] args) {
		switch (key) {
		case 677095571: // expiry, in days since 1970-01-01
			return 0;
		case 950571098: // perpetual licence
		case 311796087:
			return false;
		default: // serial number: none
			return null;
		}
	}
}
