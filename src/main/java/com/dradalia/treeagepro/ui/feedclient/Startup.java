/*
 * Requests a feed entry-list update at workbench startup, except when a test harness is running
 * and no plugin instance exists.
 */
package com.dradalia.treeagepro.ui.feedclient;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

public class Startup implements IStartup {

	@Override
	public void earlyStartup() {
		if (PlatformUI.getTestableObject().getTestHarness() != null && Activator.getPlugin() == null) {
			return;
		}

		FeedStore.updateEntryList();
	}

}
