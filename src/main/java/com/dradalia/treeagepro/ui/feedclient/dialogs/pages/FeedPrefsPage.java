/*
 * Preference page for which feed entry types to show and how many news items to keep, with a
 * button that clears the local news store. fillFields copies values from the plugin's preference
 * store into the widgets and saveFields writes them back, matching type-table rows 0 to 4 to the
 * UPDATES through OTHER keys. setDefaults supplies the initial values, including FEED_TITLE, which
 * the news view reads but this page has no widget for. The type table is disabled while the
 * all-types box is checked.
 */
package com.dradalia.treeagepro.ui.feedclient.dialogs.pages;

import com.dradalia.treeagepro.ui.dialogs.utils.preferences.AbstractPreferencesPage;
import com.dradalia.treeagepro.ui.feedclient.Activator;
import com.dradalia.treeagepro.ui.feedclient.FeedStore;
import com.dradalia.treeagepro.ui.feedclient.l10n.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class FeedPrefsPage extends AbstractPreferencesPage {
	public static final String ALL_TYPES = "allTypes"; //$NON-NLS-1$
	public static final String UPDATES = "updates"; //$NON-NLS-1$
	public static final String LICENSING = "licensing"; //$NON-NLS-1$
	public static final String FEATURE = "feature"; //$NON-NLS-1$
	public static final String TRAINING = "training"; //$NON-NLS-1$
	public static final String OTHER = "other"; //$NON-NLS-1$
	/**
	 * Number of stored news items; it defaults to 10, and the spinner limits it to the range 5 to
	 * MAX_COUNT_LIMIT.
	 */
	public static final String MAX_COUNT = "maxCount"; //$NON-NLS-1$
	public static final String FEED_TITLE = "feedTitle"; //$NON-NLS-1$
	private static final String FEED_TITLE_DEFAULT = "Northwind News"; //$NON-NLS-1$

	/**
	 * Upper bound used by the spinner.
	 */
	public static final int MAX_COUNT_LIMIT = 50;
	
	private Button allTypes;
	private Table typeTable;
	private Spinner maxCount;
	private Button clearStore;

	public FeedPrefsPage() {
		super(Messages.FeedPrefsPage_NewsFeed);
	}

	@Override
	protected Control createControls(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);

		Group g = new Group(container, SWT.NONE);
		g.setText(Messages.FeedPrefsPage_BroadcastTypes);
		g.setLayout(new GridLayout(1, false));
		g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		allTypes = new Button(g, SWT.CHECK);
		allTypes.setText(Messages.FeedPrefsPage_AllTypes);
		// Initial state only; fillFields overwrites it with the stored value.
		allTypes.setSelection(true);
		allTypes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateTypeBoxes();				
			}
		});
		
		typeTable = new Table(g, SWT.CHECK | SWT.RADIO | SWT.BORDER);
		// The order of these labels fixes the row indices used in fillFields and saveFields: 0 is
		// Updates and 4 is Other.
		String[] items = new String[] {
				Messages.FeedPrefsPage_Updates, Messages.FeedPrefsPage_Licensing, Messages.FeedPrefsPage_Feature,
				Messages.FeedPrefsPage_Training, Messages.FeedPrefsPage_Other,
				};
		for (String item : items) {
			TableItem ti = new TableItem(typeTable, SWT.NONE);
			ti.setText(item);
		}
		GridData data = new GridData();
		data.widthHint = 200;
		typeTable.setLayoutData(data);
		
		Composite limit = new Composite(container, SWT.NONE);
		limit.setLayout(new GridLayout(2, false));
		Label maxT = new Label(limit, SWT.NONE);
		maxT.setText(Messages.FeedPrefsPage_MaxNumberOfStoredNews);
		maxCount = new Spinner(limit, SWT.BORDER);
		// Arguments are selection 10, minimum 5, maximum 50, no decimal digits, step 1 and page
		// step 5, so a stored value below 5 shows as 5.
		maxCount.setValues(10, 5, MAX_COUNT_LIMIT, 0, 1, 5);
				
		clearStore = new Button(container, SWT.PUSH);
		clearStore.setText("Clear local news store"); //$NON-NLS-1$
		clearStore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears the store at once, without waiting for the page to be applied.
				FeedStore.clearFeedStore();
			}
		});
		
		Dialog.applyDialogFont(container);
		return container;
	}

	private void updateTypeBoxes() {
		// The table is enabled only while all types is unchecked; its check marks are kept either
		// way and saved as they stand.
		boolean enable = !allTypes.getSelection();
		typeTable.setEnabled(enable);
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		return Activator.getPlugin().getPreferenceStore();
	}
	
	@Override
	protected void fillFields() {
		allTypes.setSelection(getPreferenceStore().getBoolean(ALL_TYPES));
		typeTable.getItem(0).setChecked(getPreferenceStore().getBoolean(UPDATES));
		typeTable.getItem(1).setChecked(getPreferenceStore().getBoolean(LICENSING));
		typeTable.getItem(2).setChecked(getPreferenceStore().getBoolean(FEATURE));
		typeTable.getItem(3).setChecked(getPreferenceStore().getBoolean(TRAINING));
		typeTable.getItem(4).setChecked(getPreferenceStore().getBoolean(OTHER));
		maxCount.setSelection(getPreferenceStore().getInt(MAX_COUNT));
		// Needed because the programmatic setSelection above fires no selection event, so the
		// table's enablement would not otherwise match the loaded value.
		updateTypeBoxes();
	}

	@Override
	protected void saveFields() {
		getPreferenceStore().setValue(ALL_TYPES, allTypes.getSelection());
		getPreferenceStore().setValue(UPDATES, typeTable.getItem(0).getChecked());
		getPreferenceStore().setValue(LICENSING, typeTable.getItem(1).getChecked());
		getPreferenceStore().setValue(FEATURE, typeTable.getItem(2).getChecked());
		getPreferenceStore().setValue(TRAINING, typeTable.getItem(3).getChecked());
		getPreferenceStore().setValue(OTHER, typeTable.getItem(4).getChecked());
		// The spinner's bounds keep the saved count between 5 and 50.
		getPreferenceStore().setValue(MAX_COUNT, maxCount.getSelection());
	}

	/**
	 * All type flags default to true, the count defaults to 10 and the title defaults to
	 * FEED_TITLE_DEFAULT.
	 */
	public static void setDefaults(IPreferenceStore store) {
		store.setDefault(ALL_TYPES, true);
		store.setDefault(UPDATES, true);
		store.setDefault(LICENSING, true);
		store.setDefault(FEATURE, true);
		store.setDefault(TRAINING, true);
		store.setDefault(OTHER, true);
		store.setDefault(FEED_TITLE, FEED_TITLE_DEFAULT);
		store.setDefault(MAX_COUNT, 10);		
	}

	/**
	 * Page id that NewsFeedView passes to ApplicationPreferencesDialog.open to show this page.
	 */
	public static final String ID = "ApplicationPreferences_FeedClient"; //$NON-NLS-1$

}
