/*
 * Drives the plug-in through the live workbench on the UI thread: the startup fetch, the news
 * view's list, expanding entries, the toolbar's Update and Properties buttons, the preference
 * page, and saving and loading the store. Widgets are found by type in the window's control tree
 * and clicked with SWT events. Because fetching runs as a Job that hands its UI work back to the
 * display, spin runs the event loop until the job manager is idle or a condition holds.
 */
package com.dradalia.treeagepro.ui.feedclient;

import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.entry;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.feed;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.fetch;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.find;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.inPrefsDialog;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.page;
import static com.dradalia.treeagepro.ui.feedclient.WorkbenchRunner.spin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.colorfulsoftware.atom.Entry;
import com.dradalia.treeagepro.ui.dialogs.utils.preferences.ApplicationPreferencesDialog;
import com.dradalia.treeagepro.ui.feedclient.dialogs.pages.FeedPrefsPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.ToggleHyperlink;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** One test for each thing the plug-in does, run as the workbench joins its parts. */
@RunWith(WorkbenchRunner.class)
public class NewsFeedTest {

	/**
	 * Plug-in preferences, restored to defaults by setUp before each test.
	 */
	private final IPreferenceStore prefs = Activator.getPlugin().getPreferenceStore();

	@Before
	public void setUp() {
		WorkbenchRunner.reset();
	}

	/**
	 * Every Section in the window in tree order; the tests expect one per shown entry, newest
	 * first.
	 */
	private static List<Section> sections() {
		return find(page().getWorkbenchWindow().getShell(), Section.class);
	}

	private static List<String> titles() {
		final List<String> titles = new ArrayList<>();
		sections().forEach(s -> titles.add(s.getText()));
		return titles;
	}

	/**
	 * Waits for all jobs after showing the view, so the entries it loads in the background are
	 * laid out before the caller looks.
	 */
	private static NewsFeedView openView() throws Exception {
		final NewsFeedView view = (NewsFeedView) page().showView(NewsFeedView.ID);
		spin(() -> Job.getJobManager().isIdle());
		return view;
	}

	// runs a button of the view's toolbar: 0 Properties, 1 Update
	private static void toolbar(final int index) {
		// The first Form in the window is taken as the view's; the cast holds only for action
		// items.
		final Form form = find(page().getWorkbenchWindow().getShell(), Form.class).get(0);
		((ActionContributionItem) form.getToolBarManager().getItems()[index]).getAction().run();
	}

	// clicks the twistie of a section
	private static void expand(final Section section) {
		// Mouse down then mouse up, with button 1: a hyperlink toggles only on an up that follows
		// its own down, and only for the first button.
		final ToggleHyperlink twistie = find(section, ToggleHyperlink.class).get(0);
		final Event click = new Event();
		click.button = 1;
		twistie.notifyListeners(SWT.MouseDown, click);
		twistie.notifyListeners(SWT.MouseUp, click);
	}

	@Test
	public void startupFetchOpensTheViewWithTheNewEntries() throws Exception {
		feed(entry("a", 1, null));
		// The entry in the feed is new, so the startup fetch must open the view on its own.
		new Startup().earlyStartup();
		spin(() -> Job.getJobManager().isIdle());
		assertTrue(page().findView(NewsFeedView.ID) != null);
		assertEquals(List.of("a"), titles());
	}

	@Test
	public void newsListShowsTheFilteredEntriesNewestFirstUnreadInBold() throws Exception {
		prefs.setValue(FeedPrefsPage.ALL_TYPES, false);
		prefs.setValue(FeedPrefsPage.UPDATES, false);
		// Marked read before the view exists, so old is shown in the normal font and new in bold.
		FeedStore.addToRead("old"); //$NON-NLS-1$
		// With all types and updates off, the updates entry is filtered out while the training
		// entry still shows.
		feed(entry("old", 1, null), entry("hidden", 2, "msgtype='updates'"), entry("new", 3, "msgtype='training'"));
		final NewsFeedView view = openView();
		// The form's heading is the feed title written by feed.
		assertEquals("Test News", find(view.getSite().getShell(), Form.class).get(0).getText());
		assertEquals(List.of("new", "old"), titles());
		assertNotEquals(sections().get(0).getFont(), sections().get(1).getFont());
	}

	@Test
	public void expandingAnEntryMarksItReadShowsItsContentAndCollapsesTheOthers() throws Exception {
		feed(entry("a", 1, null), entry("b", 2, null));
		openView();
		// b has the later day, so it is the first section.
		final Section b = sections().get(0);
		expand(b);
		assertTrue(FeedStore.isRead("b"));
		assertTrue(b.isExpanded());
		final Browser browser = find(b, Browser.class).get(0);
		// Waits until the browser has been given a height, which is taken as the sign that its
		// content has loaded.
		spin(() -> ((GridData) browser.getLayoutData()).heightHint > 0);
		assertTrue(browser.getText().contains(">b</p>"));
		// Opening a collapses b, which is already expanded.
		expand(sections().get(1));
		assertFalse(b.isExpanded());
		assertTrue(sections().get(1).isExpanded());
	}

	@Test
	public void updateButtonFetchesTheFeedAgain() throws Exception {
		feed(entry("a", 1, null));
		openView();
		// The feed now also has b, which only a new fetch from the Update button brings in.
		feed(entry("a", 1, null), entry("b", 2, null));
		toolbar(1);
		spin(() -> Job.getJobManager().isIdle());
		assertEquals(List.of("b", "a"), titles());
	}

	@Test
	public void propertiesButtonOpensTheNewsFeedPageWhichSavesItsFields() throws Exception {
		feed(entry("a", 1, null), entry("b", 2, null), entry("c", 3, null), entry("d", 4, null), entry("e", 5, null), entry("f", 6, null));
		openView();
		assertEquals(6, sections().size());
		// An array holder, because the dialog lambda cannot assign a local.
		final Object[] page = new Object[1];
		// The consumer is queued before the dialog opens and runs from the event loop while the
		// dialog is open. It reads the selected page, checks the default limit of 10, sets 5 and
		// presses the default button to apply it.
		inPrefsDialog(() -> toolbar(0), dialog -> {
			page[0] = dialog.getSelectedPage();
			final Spinner maxCount = find(dialog.getShell(), Spinner.class).get(0);
			assertEquals(10, maxCount.getSelection());
			maxCount.setSelection(5);
			dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
		assertTrue(page[0] instanceof FeedPrefsPage);
		assertEquals(5, prefs.getInt(FeedPrefsPage.MAX_COUNT));
		// The view rebuilds after the preference change, so this waits for five sections rather
		// than asserting at once.
		spin(() -> sections().size() == 5);
	}

	@Test
	public void clearButtonEmptiesTheLocalStore() throws Exception {
		feed(entry("a", 1, null));
		fetch();
		assertTrue(Activator.getPlugin().getFeedStore().getIterator().iterator().hasNext());
		inPrefsDialog(() -> ApplicationPreferencesDialog.open(page().getWorkbenchWindow().getShell(), FeedPrefsPage.ID), dialog -> {
			for (final Button button : find(dialog.getShell(), Button.class)) {
				// The button is found by its label, so the test depends on that exact text.
				if (button.getText().equals("Clear local news store")) {
					button.notifyListeners(SWT.Selection, new Event());
				}
			}
			dialog.close();
		});
		assertFalse(Activator.getPlugin().getFeedStore().getIterator().iterator().hasNext());
	}

	@Test
	public void storeIsSavedWhenDisposedAndLoadedAgain() throws Exception {
		feed(entry("a", 1, null));
		fetch();
		// Disposing writes the store to its file, which a fresh FeedStore then reads back.
		Activator.getPlugin().disposeFeedStore();
		// preferences.txt in the plug-in state location is the file the test expects the plug-in
		// to write.
		final FeedStore loaded = new FeedStore(Activator.getPlugin().getStateLocation().append("preferences.txt").toPortableString());
		loaded.load();
		final Entry entry = loaded.getIterator().iterator().next();
		assertEquals("a", entry.getId().getAtomUri());
	}
}
