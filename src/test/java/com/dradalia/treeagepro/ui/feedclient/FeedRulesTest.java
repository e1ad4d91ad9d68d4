/*
 * Checks FeedEntryFilter and the feed store without the view. Filter cases write a one-entry feed,
 * parse it with FeedDoc and ask the filter about that entry. Store cases write a whole feed, run
 * the update job through fetch and read back the stored titles. The filter expectations assume the
 * licence module loaded with the test application, which gives no serial, no perpetual licence and
 * an expiry at day 0 of the epoch.
 */
package com.dradalia.treeagepro.ui.feedclient;

import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.entry;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.feed;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.feedFile;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.colorfulsoftware.atom.Entry;
import com.colorfulsoftware.atom.FeedDoc;
import com.dradalia.treeagepro.ui.feedclient.dialogs.pages.FeedPrefsPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the view rests on: the entry filter and the store's order, limit and updates. */
@RunWith(WorkbenchRunner.class)
public class FeedRulesTest {

	/**
	 * Shared plug-in preference store; setUp resets the keys these tests change, so a value set in
	 * one test does not reach the next.
	 */
	private final IPreferenceStore prefs = Activator.getPlugin().getPreferenceStore();

	@Before
	public void setUp() {
		WorkbenchRunner.reset();
	}

	// whether an entry with the given filter attributes passes the filter
	private static boolean shown(final String filter) throws Exception {
		feed(entry("e", 1, filter));
		// Each call overwrites the feed file, so the first entry read is always the one just
		// written.
		final Entry entry = new FeedDoc().readFeedToBean(feedFile().toURI().toURL()).getEntries().get(0);
		return new FeedEntryFilter().test(entry);
	}

	private static List<String> stored() {
		final List<String> titles = new ArrayList<>();
		// Titles in the store's own iteration order, which the store tests expect to be newest
		// first.
		Activator.getPlugin().getFeedStore().getIterator().forEach(e -> titles.add(e.getTitle().getText()));
		return titles;
	}

	@Test
	public void msgtypeFollowsTheChosenTypes() throws Exception {
		assertTrue(shown("msgtype='updates'"));
		// With all types off, an updates entry still passes while the updates type stays chosen;
		// clearing that type too hides it.
		prefs.setValue(FeedPrefsPage.ALL_TYPES, false);
		assertTrue(shown("msgtype='updates'"));
		prefs.setValue(FeedPrefsPage.UPDATES, false);
		assertFalse(shown("msgtype='updates'"));
	}

	@Test
	public void licenseUnderTheRefusingLicence() throws Exception {
		assertTrue(shown("license='any'"));
		assertFalse(shown("license='annual'"));
		assertTrue(shown("license='perpetual'"));
	}

	@Test
	public void expiryDatesAgainstTheLicenceExpiry() throws Exception {
		// Against an expiry at day 0 of the epoch: a start before it passes and one after it
		// fails, an end after it passes and one before it fails, and an end that is not a yyyyMMdd
		// date fails.
		assertTrue(shown("expstart='19600101'"));
		assertFalse(shown("expstart='20250101'"));
		assertTrue(shown("expend='20990101'"));
		assertFalse(shown("expend='19600101'"));
		assertFalse(shown("expend='soon'"));
	}

	@Test
	public void productVersionBetweenTpminAndTpmax() throws Exception {
		// Both bounds are inclusive: equal tpmin and tpmax of 1.0.0 pass, so these cases expect
		// the checked version to be 1.0.0.
		assertTrue(shown("tpmin='1.0.0' tpmax='1.0.0'"));
		assertFalse(shown("tpmin='1.0.1'"));
		assertFalse(shown("tpmax='0.9.9'"));
	}

	@Test
	public void serialMustMatchTheLicence() throws Exception {
		// The licence has no serial, so any serial attribute rejects the entry.
		assertFalse(shown("serial='12345'"));
	}

	@Test
	public void storeListsNewestFirstUpToMaxCount() throws Exception {
		prefs.setValue(FeedPrefsPage.MAX_COUNT, 5);
		// Seven entries out of date order with a limit of five: sorted by updated day, d7 down to
		// d3 are kept, and d2 and d1, the oldest, are dropped.
		feed(entry("d1", 1, null), entry("d7", 7, null), entry("d3", 3, null), entry("d2", 2, null), entry("d6", 6, null),
				entry("d4", 4, null), entry("d5", 5, null));
		fetch();
		assertEquals(List.of("d7", "d6", "d5", "d4", "d3"), stored());
	}

	@Test
	public void onlyAnUpdatedEntryIsStoredAgain() throws Exception {
		feed(entry("a", 1, null));
		fetch();
		// Same id and same updated day: the changed title is ignored, so the stored entry stays a.
		feed(entry("a", 1, null).replace("<title>a", "<title>changed"));
		fetch();
		assertEquals(List.of("a"), stored());
		// A later updated day replaces the stored entry of the same id rather than adding a second
		// one.
		feed(entry("a", 2, null).replace("<title>a", "<title>changed"));
		fetch();
		assertEquals(List.of("changed"), stored());
	}
}
