/*
 * Decides whether an Atom feed entry should be shown by checking the attributes of the entry's
 * filter extension against user preferences, license state read from LicenseManager and the
 * running product version. test walks every attribute and rejects on the first one that fails;
 * attributes with other names are ignored, and an entry with no filter extension is shown. The
 * expiration date and version are captured once in the constructor, and checkSerial is also used
 * on its own by FeedStore before an entry is stored.
 */
package com.dradalia.treeagepro.ui.feedclient;

import com.colorfulsoftware.atom.Attribute;
import com.colorfulsoftware.atom.Entry;
import com.colorfulsoftware.atom.Extension;
import com.dradalia.treeagepro.core.util.LoggingUtil;
import com.dradalia.treeagepro.license.LicenseManager;
import com.dradalia.treeagepro.ui.feedclient.dialogs.pages.FeedPrefsPage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Version;

/**
 * A filter that is used to determine whether a particular feed entry should be shown
 *
 */
public class FeedEntryFilter {

	// user preferences for the shown message types
	private final IPreferenceStore prefs = Activator.getPlugin().getPreferenceStore();

	// current product version
	private final Version version;

	// filter elements
	private static final String MSGTYPE = "msgtype"; //$NON-NLS-1$

	private static final String LICENSE = "license"; //$NON-NLS-1$

	private static final String EXPSTART = "expstart"; //$NON-NLS-1$

	private static final String EXPEND = "expend"; //$NON-NLS-1$

	private static final String TPMIN = "tpmin"; //$NON-NLS-1$

	private static final String TPMAX = "tpmax"; //$NON-NLS-1$

	private static final String SERIAL = "serial"; //$NON-NLS-1$

	// license elements
	private static final String LICENSE_ANY = "any"; //$NON-NLS-1$

	private static final String LICENSE_ANNUAL = "annual"; //$NON-NLS-1$

	private static final String LICENSE_PERPETUAL = "perpetual"; //$NON-NLS-1$

	// information about user license
	private final Calendar expdate;

	private final SimpleDateFormat dataFormat;

	private static final String FILTER_ELEMENT = "filter"; //$NON-NLS-1$

	public FeedEntryFilter() {
		version = Platform.getProduct().getDefiningBundle().getVersion();
		dataFormat = new SimpleDateFormat("yyyyMMdd"); //$NON-NLS-1$
		expdate = Calendar.getInstance();
		// The LicenseManager value is treated as a count of days since the epoch and turned into
		// milliseconds.
		expdate.setTimeInMillis(TimeUnit.DAYS.toMillis((int) LicenseManager.get(677095571, new Object[0])));
	}

	public boolean test(final Entry entry) {
		final Extension filterElement = getFilterElement(entry);
		if (filterElement == null || filterElement.getAttributes() == null) {
			return true;
		}
		for (final Attribute attribute : filterElement.getAttributes()) {
			final String name = attribute.getName();
			final String value = attribute.getValue();

			if (name.equals(SERIAL)) {
				if (!checkSerial(entry)) {
					return false;
				}
			} else if (name.equals(MSGTYPE)) {
				// Shown when the all-types preference is on or when the boolean preference named
				// by the attribute value is on.
				final boolean show = prefs.getBoolean(FeedPrefsPage.ALL_TYPES) || prefs.getBoolean(value);
				if (!show) {
					return false;
				}
			} else if (name.equals(LICENSE)) {
				if (value.equalsIgnoreCase(LICENSE_ANY)) {
					// A license constraint of any never hides the entry.
					continue;
				}
				final boolean perpetualLicense = (boolean) LicenseManager.get(950571098, new Object[0])
						|| (boolean) LicenseManager.get(311796087, new Object[0]);
				final boolean show = (!perpetualLicense && value.equalsIgnoreCase(LICENSE_ANNUAL))
						|| (perpetualLicense && value.equalsIgnoreCase(LICENSE_PERPETUAL)) ? false : true;
				if (!show) {
					return false;
				}
			} else if (name.equals(EXPSTART)) {
				try {
					// expstart hides the entry when its date is after the license expiration date;
					// with expend as well, the entry is shown only while expstart <= expiration <=
					// expend. An unparsable date hides the entry.
					if (compareExpirationDate(value) > 0) {
						return false;
					}
				} catch (final ParseException e) {
					LoggingUtil.getLog().error("", e); //$NON-NLS-1$
					return false;
				}
			} else if (name.equals(EXPEND)) {
				try {
					if (compareExpirationDate(value) < 0) {
						return false;
					}
				} catch (final ParseException e) {
					LoggingUtil.getLog().error("", e); //$NON-NLS-1$
					return false;
				}
			} else if (name.equals(TPMIN)) {
				// tpmin hides the entry when it names a newer version than the product; for
				// example tpmin 12.1.0 against product 12.0.5 finds minor 1 > 0, returns 1 and
				// hides it. tpmax hides it when it names an older one.
				if (compareVersion(value) > 0) {
					return false;
				}
			} else if (name.equals(TPMAX)) {
				if (compareVersion(value) < 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares year first, then day of year, so the time of day is ignored; returns 1 when the
	 * yyyyMMdd value is later than the expiration date, -1 when earlier, 0 on the same day.
	 */
	private int compareExpirationDate(final String value) throws ParseException {

		final Calendar entryDate = Calendar.getInstance();
		entryDate.setTime(dataFormat.parse(value));

		if (entryDate.get(Calendar.YEAR) != expdate.get(Calendar.YEAR)) {
			return entryDate.get(Calendar.YEAR) > expdate.get(Calendar.YEAR) ? 1 : -1;
		}
		if (entryDate.get(Calendar.DAY_OF_YEAR) > expdate.get(Calendar.DAY_OF_YEAR)) {
			return 1;
		} else if (entryDate.get(Calendar.DAY_OF_YEAR) < expdate.get(Calendar.DAY_OF_YEAR)) {
			return -1;
		}
		return 0;
	}

	private int compareVersion(final String value) {
		// Expects at least three dot-separated integers; extra parts and the product's qualifier
		// are ignored, and a shorter or non-numeric value makes Scanner throw, which propagates
		// out of test.
		final Scanner s = new Scanner(value).useDelimiter("\\."); //$NON-NLS-1$
		final int maj = s.nextInt();
		final int min = s.nextInt();
		final int mic = s.nextInt();

		if (maj > version.getMajor()) {
			return 1;
		} else if (maj < version.getMajor()) {
			return -1;
		}
		if (min > version.getMinor()) {
			return 1;
		} else if (min < version.getMinor()) {
			return -1;
		}
		if (mic > version.getMicro()) {
			return 1;
		} else if (mic < version.getMicro()) {
			return -1;
		}
		return 0;
	}

	public boolean checkSerial(final Entry entry) {
		final Set<String> serials = getSerials(entry);
		// No filter or serial attribute allows the entry; otherwise the LicenseManager value must
		// be one of the listed serials.
		if (serials != null && !serials.contains(LicenseManager.get(363286073, new Object[0]))) {
			return false;
		}
		return true;
	}

	private Set<String> getSerials(final Entry entry) {

		final Extension filterElement = getFilterElement(entry);
		if (filterElement == null) {
			return null;
		}
		final Attribute serialAttribute = filterElement.getAttribute(SERIAL);
		if (serialAttribute == null) {
			return null;
		}
		final String serialString = serialAttribute.getValue();
		final Set<String> serials = new HashSet<>();

		// Splits on commas without trimming, so spaces around a serial become part of it, and an
		// empty value yields an empty set that rejects every license.
		final Scanner s = new Scanner(serialString).useDelimiter(","); //$NON-NLS-1$
		while (s.hasNext()) {
			serials.add(s.next());
		}
		return serials;
	}

	private Extension getFilterElement(final Entry entry) {
		if (entry.getExtensions() == null) {
			return null;
		}
		Extension filterElement = null;
		for (final Extension ext : entry.getExtensions()) {
			// Matches by suffix so a namespace-prefixed element name also counts; only the first
			// match is used.
			if (ext.getElementName().endsWith(FILTER_ELEMENT)) {
				filterElement = ext;
				break;
			}
		}
		return filterElement;
	}
}
