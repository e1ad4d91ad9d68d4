/*
 * Opens the workbench preference dialog at the page with the given id and returns the result of
 * the dialog's open call.
 */
package com.dradalia.treeagepro.ui.dialogs.utils.preferences;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

public final class ApplicationPreferencesDialog {

	private ApplicationPreferencesDialog() {}

	public static int open(final Shell shell, final String pageId) {
		return PreferencesUtil.createPreferenceDialogOn(shell, pageId, null, null).open();
	}
}
