/*
 * Stand-in for the TreeAge Pro perspective: an empty page.
 */
package com.dradalia.treeagepro.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.dradalia.treeagepro.app.perspective"; //$NON-NLS-1$

	@Override
	public void createInitialLayout(final IPageLayout layout) {}
}
