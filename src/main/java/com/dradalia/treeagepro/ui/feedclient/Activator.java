/*
 * Acts as the plug-in's lifecycle object, publishing itself as a static singleton between start
 * and stop and serving images from the shared registry. It also owns a lazily built FeedStore:
 * getFeedStore creates or recovers it, and disposeFeedStore saves and releases it. Callers should
 * fetch the store through getFeedStore each time rather than keep it.
 */
package com.dradalia.treeagepro.ui.feedclient;

import com.dradalia.treeagepro.core.util.LoggingUtil;
import com.dradalia.treeagepro.ui.feedclient.dialogs.pages.FeedPrefsPage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.dradalia.treeagepro.ui.feedclient";

	/**
	 * Set in start and cleared in stop, so getPlugin returns null outside that window.
	 */
	private static Activator plugin;

	private FeedStore feedStore;

	/**
	 * Lets getFeedStore recover the same instance after disposeFeedStore drops the strong field,
	 * as long as it has not been garbage-collected yet.
	 */
	private WeakReference<FeedStore> feedStoreRef;

	private static final String PREFERENCES_FILENAME = "preferences.txt";

	public Activator() {}

	public void start(final BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public static Activator getPlugin() {
		return plugin;
	}

	public void stop(final BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public Image getImage(final String path) {
		final String key = PLUGIN_ID + "/" + path;
		Image res = getImageRegistry().get(key);

		if (res == null) {
			final ImageDescriptor imageDescriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
			if (imageDescriptor != null) {
				getImageRegistry().put(key, imageDescriptor);
				// Reads back the Image the registry builds from the descriptor; res stays null
				// when the plug-in has no resource at that path.
				res = getImageRegistry().get(key);
			}
		}
		return res;
	}

	public static ImageDescriptor getImageDescriptor(final String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public FeedStore getFeedStore() {

		if (feedStore == null && feedStoreRef != null) {
			feedStore = feedStoreRef.get();
		}
		if (feedStore == null) {
			final String pathname = getStateLocation().append(PREFERENCES_FILENAME).toPortableString();
			feedStore = new FeedStore(pathname);
			feedStoreRef = new WeakReference<>(feedStore);
			// A new store loads the file only if it exists, and plug-in preference defaults are
			// set each time a store is created; a load failure is logged and the store is still
			// returned.
			try {
				final File file = new File(pathname);
				if (file.exists()) {
					feedStore.load();
				}
				FeedPrefsPage.setDefaults(getPreferenceStore());
			} catch (final IOException e) {
				LoggingUtil.getLog().error("", e); //$NON-NLS-1$
			}
			LoggingUtil.getLog().info("FeedStore created");
		}
		return feedStore;
	}

	public void disposeFeedStore() {
		if (feedStore != null) {
			try {
				// A failed save is logged and the store is released anyway.
				feedStore.save();
			} catch (final IOException e) {
				LoggingUtil.getLog().error("", e); //$NON-NLS-1$
			}
			feedStore = null;
			LoggingUtil.getLog().info("FeedStore disposed");
		}
	}
}
