/*
 * Caches a remote Atom news feed in a file-backed preference store and hands the cached entries
 * back, newest first, through a filtering iterator. updateEntryList fetches the feed in a
 * background job and merges new or changed entries into the store. On the UI thread it then opens
 * or refreshes the news view and saves the store through the Activator. The store keeps one string
 * listing every known id wrapped in id tags, an update timestamp per id, and each entry
 * Java-serialized into a string; read state lives in the plug-in's own preference store.
 */
package com.dradalia.treeagepro.ui.feedclient;

import com.colorfulsoftware.atom.Entry;
import com.colorfulsoftware.atom.Feed;
import com.colorfulsoftware.atom.FeedDoc;
import com.dradalia.treeagepro.core.util.LoggingUtil;
import com.dradalia.treeagepro.ui.feedclient.dialogs.pages.FeedPrefsPage;
import com.dradalia.treeagepro.ui.util.CommonEditorsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class FeedStore extends PreferenceStore {

	private static final String FEED_URL = "https://news.vendor.example/feeds/newsfeed.xml"; //$NON-NLS-1$

	/**
	 * ISO-8859-1 maps each byte to one char and back, so serialized entry bytes survive being
	 * stored as a string.
	 */
	private static final String CHARSET = "ISO-8859-1"; //$NON-NLS-1$

	public static final String FEED_READ = "feed_read"; //$NON-NLS-1$

	private static final String FEED_ENTRIES_ALL = "feedentries_all"; //$NON-NLS-1$

	private static final String UPDATED_PREFIX = "updated_"; //$NON-NLS-1$

	private static final String FEEDENTRY_PREFIX = "feedentry_"; //$NON-NLS-1$

	public FeedStore(final String path) {
		super(path);
	}

	Iterable<Entry> getIterator() {
		// Each for-each builds a fresh FeedIterator, so it rereads the id list, timestamps and the
		// count preference.
		return () -> new FeedIterator();
	}

	private class FeedIterator implements Iterator<Entry> {

		private final FeedEntryFilter filter = new FeedEntryFilter();

		private final Iterator<String> iterator;

		/**
		 * Counts entries handed out by next; getNext stops once it reaches limit, so with a limit
		 * of 3 the third call to next leaves count at 3 and prefetches null.
		 */
		int count = 0;

		final int limit;

		/**
		 * Prefetched entry that next returns; null means iteration is over.
		 */
		Entry next;

		FeedIterator() {
			final Pattern pattern = Pattern.compile("<id>(.*?)</id>"); //$NON-NLS-1$
			final Matcher matcher = pattern.matcher(getString(FEED_ENTRIES_ALL));
			final List<String> list = new ArrayList<>();
			while (matcher.find()) {
				final String id = matcher.group(1);
				if (!id.isEmpty()) {
					list.add(id);
				}
			}
			// Ids without a parsable timestamp sort as 0, so after the reversal they come last.
			final Comparator<String> compareByDate = Comparator.comparingLong(x -> {
				try {
					return Long.parseLong(getString(UPDATED_PREFIX + x));
				} catch (final Exception e) {
					return 0;
				}
			});
			list.sort(compareByDate.reversed());
			iterator = list.iterator();
			limit = Activator.getPlugin().getPreferenceStore().getInt(FeedPrefsPage.MAX_COUNT);
			next = getNext();
		}

		private Entry getNext() {
			Entry e = null;
			do {
				if (count < limit && iterator.hasNext()) {
					e = readEntry(iterator.next());
				} else {
					return null;
				}
			} while ((e != null && !filter.test(e)));
			return e;
		}

		@Override
		public boolean hasNext() {
			if (next != null) {
				return true;
			}
			return false;
		}

		@Override
		public Entry next() {
			count++;
			final Entry n = next;
			next = getNext();
			return n;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	static void updateEntryList() {
		final Job job = new Job("News feed update") { //$NON-NLS-1$
			@Override
			public IStatus run(final IProgressMonitor monitor) {
				final boolean hasNewEntries = Activator.getPlugin().getFeedStore().readServerStore();
				// The fetch runs off the UI thread; the view update is posted back to the display
				// thread.
				Display.getDefault().asyncExec(() -> updateVisuals(hasNewEntries));
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	private static void updateVisuals(final boolean hasNewEntries) {
		// New entries open the news view unless the intro view is maximized.
		if (hasNewEntries) {
			final IViewPart welcomePart = CommonEditorsUtil.getActivePage().findView("org.eclipse.ui.internal.introview"); //$NON-NLS-1$
			if (welcomePart != null) {
				final IWorkbenchPage page = welcomePart.getSite().getPage();
				final int state = page.getPartState(page.getReference(welcomePart));
				if (state == IWorkbenchPage.STATE_MAXIMIZED) {
					return;
				}
			}
			try {
				CommonEditorsUtil.getActivePage().showView(NewsFeedView.ID);
			} catch (final PartInitException e) {
			}
		}
		final NewsFeedView view = (NewsFeedView) CommonEditorsUtil.getActivePage()
				.findView(NewsFeedView.ID);
		if (view != null) {
			view.updateNewsList();
			// The store is saved and released only when the view exists after the refresh;
			// otherwise fetched changes stay in memory until a later dispose.
			Activator.getPlugin().disposeFeedStore();
		}
	}

	// returns true if new entries received
	private boolean readServerStore() {
		boolean hasNewEntries = false;
		try {
			final FeedDoc doc = new FeedDoc();
			doc.setEncoding(StandardCharsets.UTF_8.name());
			// The treeagepro.feed.url system property overrides the built-in feed address.
			final Feed feed = doc.readFeedToBean(new URL(System.getProperty("treeagepro.feed.url", FEED_URL))); //$NON-NLS-1$
			Activator.getPlugin().getPreferenceStore().setValue(FeedPrefsPage.FEED_TITLE, feed.getTitle().getText());
			final FeedEntryFilter filter = new FeedEntryFilter();

			for (final Entry entry : feed.getEntries()) {

				if (!filter.checkSerial(entry)) {
					continue;
				}

				boolean read = true;
				final String id = entry.getId().getAtomUri();

				// A known id is rewritten only when the server's updated time is after the stored
				// one; an unknown id is appended to the list and always written.
				if (getString(FEED_ENTRIES_ALL).contains(id) && contains(UPDATED_PREFIX + id)) {
					if (entry.getUpdated().getDateTime().after(getUpdatedFromStore(id))) {
						read = true;
					} else {
						read = false;
					}
				} else {
					setValue(FEED_ENTRIES_ALL, getString(FEED_ENTRIES_ALL) + "<id>" + id + "</id>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (read) {
					// hasNewEntries reflects only entries that pass the full filter, but every new
					// or changed entry is stored whether or not it passes.
					if (filter.test(entry)) {
						hasNewEntries = true;
					}
					writeEntry(entry);
					setValue(UPDATED_PREFIX + entry.getId().getAtomUri(), entry.getUpdated().getDateTime().getTime());
				}
			}
			return hasNewEntries;
		} catch (final Exception e) {
			LoggingUtil.getLog().error("", e); //$NON-NLS-1$
		}
		return false;
	}

	private Entry readEntry(final String id) {
		Entry entry = null;
		try {
			final byte[] buf = getString(FEEDENTRY_PREFIX + id).getBytes(CHARSET);
			try (ByteArrayInputStream bis = new ByteArrayInputStream(buf);
					ObjectInputStream ois = new ObjectInputStream(bis);) {
				entry = (Entry) ois.readObject();
			}
		} catch (final Exception e) {
			LoggingUtil.getLog().error("", e); //$NON-NLS-1$
		}
		return entry;
	}

	private void writeEntry(final Entry entry) {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);) {

			oos.writeObject(entry);
			oos.flush();
			setValue(FEEDENTRY_PREFIX + entry.getId().getAtomUri(), bos.toString(CHARSET));
		} catch (final Exception e) {
			LoggingUtil.getLog().error("", e); //$NON-NLS-1$
		}
	}

	/**
	 * Missing or unparsable timestamps give the epoch, so any entry dated after it counts as
	 * newer.
	 */
	public Date getUpdatedFromStore(final String id) {
		long datetime = 0;
		try {
			datetime = Long.parseLong(getString(UPDATED_PREFIX + id));
		} catch (final Exception e) {
			// do nothing
		}
		return new Date(datetime);
	}

	public static void clearFeedStore() {
		final FeedStore feedStore = Activator.getPlugin().getFeedStore();
		// Only the id list is emptied; per-entry keys remain, and the next fetch treats every
		// entry as unknown and writes it again.
		feedStore.setValue(FEED_ENTRIES_ALL, ""); //$NON-NLS-1$
		try {
			feedStore.save();
		} catch (final IOException e) {
			LoggingUtil.getLog().error("", e); //$NON-NLS-1$
		}
	}

	public static void addToRead(final String id) {
		final String feedEntriesRead = Activator.getPlugin().getPreferenceStore().getString(FEED_READ);
		// Containment is a substring test on the tagged id list, and a repeated id is not appended
		// twice.
		if (!feedEntriesRead.contains(id)) {
			Activator.getPlugin().getPreferenceStore().setValue(FEED_READ, feedEntriesRead + "<id>" + id + "</id>");
		}
	}

	public static boolean isRead(final String id) {
		return Activator.getPlugin().getPreferenceStore().getString(FEED_READ).contains(id);
	}
}
