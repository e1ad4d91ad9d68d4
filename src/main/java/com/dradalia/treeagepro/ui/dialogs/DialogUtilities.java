/*
 * Builds SWT grid layouts whose outer margins are zero, leaving column count and equal-width
 * choice to the caller.
 */
package com.dradalia.treeagepro.ui.dialogs;

import org.eclipse.swt.layout.GridLayout;

public final class DialogUtilities {

	private DialogUtilities() {}

	public static GridLayout createNoMarginLayout(final int numColumns, final boolean makeColumnsEqualWidth) {
		final GridLayout layout = new GridLayout(numColumns, makeColumnsEqualWidth);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		return layout;
	}
}
