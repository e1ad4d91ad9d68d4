/*
 * Base for workbench preference pages: a subclass builds its widgets, loads stored values into
 * them, and writes them back when the user confirms.
 */
package com.dradalia.treeagepro.ui.dialogs.utils.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class AbstractPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {

	protected AbstractPreferencesPage(final String title) {
		super(title);
	}

	protected abstract Control createControls(Composite parent);

	protected abstract void fillFields();

	protected abstract void saveFields();

	@Override
	public void init(final IWorkbench workbench) {}

	@Override
	protected Control createContents(final Composite parent) {
		// fillFields runs only after createControls returns, so a subclass can rely on its widgets
		// existing when filling them.
		final Control control = createControls(parent);
		fillFields();
		return control;
	}

	@Override
	public boolean performOk() {
		saveFields();
		// Returning true lets the dialog accept; saving here can never veto it.
		return true;
	}
}
