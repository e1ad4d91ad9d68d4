/*
 * Returns the active page of the active workbench window, which requires a window to be active.
 */
package com.dradalia.treeagepro.ui.util;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public final class CommonEditorsUtil {

	private CommonEditorsUtil() {}

	public static IWorkbenchPage getActivePage() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}
}
