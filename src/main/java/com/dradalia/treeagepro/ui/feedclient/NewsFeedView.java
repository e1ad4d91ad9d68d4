/*
 * Shows stored feed entries as collapsible form sections, one per entry, and renders the expanded
 * entry's content in a single embedded browser shared by all sections. The constructor registers a
 * preference listener, and dispose removes it. Any change to a property other than the read marker
 * schedules updateNewsList on the UI thread, which rebuilds every section from the plugin's
 * FeedStore. Expanding a section marks its entry read, loads its content into the browser, moves
 * the browser into that section and collapses the other sections. Links clicked inside the browser
 * are handed to the workbench's external browser.
 */
package com.dradalia.treeagepro.ui.feedclient;

import com.colorfulsoftware.atom.Entry;
import com.dradalia.treeagepro.ui.dialogs.DialogUtilities;
import com.dradalia.treeagepro.ui.dialogs.utils.preferences.ApplicationPreferencesDialog;
import com.dradalia.treeagepro.ui.feedclient.dialogs.pages.FeedPrefsPage;
import com.dradalia.treeagepro.ui.feedclient.l10n.Messages;

import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;

public class NewsFeedView extends ViewPart {
	private FormToolkit toolkit;
	private Composite parent;
	private Form form;
	private ScrolledForm scrolledForm;
	private Browser browser;

	public static final String ID = "com.dradalia.treeagepro.ui.views.NewsFeed"; //$NON-NLS-1$
	
	/**
	 * Sections made by the last rebuild; kept so they can be disposed before the next rebuild and
	 * collapsed when another section expands.
	 */
	private List<ExpandableComposite> news;
	
	/**
	 * The constructor.
	 */
	public NewsFeedView() {
		// The listener is registered here and removed in dispose, so it lives as long as the view.
		Activator.getPlugin().getPreferenceStore().addPropertyChangeListener(listener);
	}

	/**
	 * This is a callback that will allow us
	 * to create the form and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		news = new ArrayList<>();

		toolkit = new FormToolkit(parent.getDisplay());
		
		form = toolkit.createForm(parent);
		toolkit.decorateFormHeading(form);
		createToolBar(form.getToolBarManager());
		form.setImage(Activator.getPlugin().getImage("icons/rss.png")); //$NON-NLS-1$
		form.getBody().setLayout(new FillLayout());
		
		scrolledForm = toolkit.createScrolledForm(form.getBody());
		scrolledForm.setAlwaysShowScrollBars(false);
		scrolledForm.getBody().setLayout(new GridLayout());
		
		// Kept because the browser is created in this composite and is parked back here before the
		// sections are disposed.
		this.parent = parent;
		// Asks FeedStore to update its entry list; the sections themselves are built later by
		// updateNewsList, which the preference listener schedules.
		FeedStore.updateEntryList();
	}

	/**
	 * Changes to FeedStore.FEED_READ are ignored, so they never trigger a rebuild; every other
	 * property change leads to one.
	 */
	private final IPropertyChangeListener listener = event -> {
		if (event.getProperty().equals(FeedStore.FEED_READ)) {
			return;
		}
		// asyncExec runs the rebuild on the display's UI thread, whatever thread the event came
		// from; the store is disposed again after the rebuild has used it.
		form.getDisplay().asyncExec(() -> { updateNewsList(); Activator.getPlugin().disposeFeedStore(); });
		Activator.getPlugin().disposeFeedStore();
	};
	
	public void updateNewsList() {
		form.setText(Activator.getPlugin().getPreferenceStore().getString(FeedPrefsPage.FEED_TITLE));
		// The browser may sit inside a section's client; moving it back to parent first keeps it
		// from being disposed with that section below.
		if (browser != null) {
			browser.setParent(parent);
		}
		for (Control c : news) {
			if (!c.isDisposed()) {
				c.dispose();
			}
		}
		news.clear();
		FeedStore fs = Activator.getPlugin().getFeedStore();
		for (Entry entry : fs.getIterator()) {
			Section section = toolkit.createSection(scrolledForm.getBody(), Section.TITLE_BAR | Section.TWISTIE);
			// Read entries get the parent's font while unread ones keep the section's own title
			// font, so the two look different.
			if (FeedStore.isRead(entry.getId().getAtomUri())) {
				section.setFont(parent.getFont());
			}
			section.setText(entry.getTitle().getText());
			section.setTitleBarForeground(Display.getCurrent().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
			// The Entry is attached so ExpansionListener can retrieve it from the event source.
			section.setData(entry);
			section.setLayout(new GridLayout());
			section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label date = new Label(section, SWT.NONE);
			// The date is the entry's stored update time, formatted as a long date in the default
			// locale and shown in the title bar through setTextClient.
			date.setText(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(fs.getUpdatedFromStore(entry.getId().getAtomUri())));
			section.setTextClient(date);
			Composite client = toolkit.createComposite(section, SWT.NONE);
			client.setLayout(DialogUtilities.createNoMarginLayout(1, false));
			
			// The client starts empty; the browser is moved into it when the section expands.
			section.setClient(client);
			section.addExpansionListener(new ExpansionListener());
			news.add(section);
		}
		// Recomputes the scrolled body's size after the old sections were replaced.
		scrolledForm.reflow(true);
		scrolledForm.setFocus();
	}
	
	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// toolkit is still null if createPartControl never ran.
		if (toolkit != null) {
			toolkit.dispose();
		}
		Activator.getPlugin().disposeFeedStore();
		Activator.getPlugin().getPreferenceStore().removePropertyChangeListener(listener);
		super.dispose();
	}

	/**
	 * Adds a preferences action that opens the dialog on FeedPrefsPage, a refresh action and a
	 * help action to the form heading.
	 */
	private void createToolBar(IToolBarManager tbm) {
		tbm.add(new Action() {
			{
				setImageDescriptor(Activator.getImageDescriptor("icons/properties.gif")); //$NON-NLS-1$
				setToolTipText(Messages.NewsFeedView_Properties);
			}			
			@Override
			public void run() {
				ApplicationPreferencesDialog.open(getSite().getShell(), FeedPrefsPage.ID);
			}
		});
		tbm.add(new Action() {
			{
				setImageDescriptor(Activator.getImageDescriptor("icons/refresh.png")); //$NON-NLS-1$
				setToolTipText(Messages.NewsFeedView_Update);
			}
			@Override
			public void run() {
				// Clearing first means the update starts from an empty local store.
				FeedStore.clearFeedStore();
				FeedStore.updateEntryList();
			}
			
		});
		tbm.add(new Action() {
			{
				setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_LCL_LINKTO_HELP")); //$NON-NLS-1$
				setToolTipText(Messages.NewsFeedView_Help);
			}
			@Override
			public boolean isEnabled() {
				return false;
			}
		});
		tbm.update(true);
	}
	
	/**
	 * Handles a section about to expand, so only one entry's content is shown at a time.
	 */
	class ExpansionListener extends ExpansionAdapter {
		// guards against re-entry while other sections are collapsed below
		private boolean process = false;
		@Override
		public void expansionStateChanging(ExpansionEvent e) {
			// A false state means the section is collapsing, which needs no work; process makes
			// nested calls from the setExpanded calls below return early.
			if (process || !e.getState()) {
				return;
			}
			process = true;
			Section s = ((Section) e.getSource());
			Entry entry = (Entry) s.getData();
			FeedStore.addToRead(entry.getId().getAtomUri());
			// Gives the title the read-entry font right away, without waiting for a rebuild.
			s.setFont(s.getParent().getFont());
			// The browser is created lazily on the first expansion and then reused.
			if (browser == null) {
				createBrowser();
			}
			// Content is wrapped in an element with id content, which the progress listener
			// measures to size the browser.
			browser.setText("<body style=\"overflow:auto; margin:0px;\">" + //$NON-NLS-1$
							"<div id='content' style='padding:5px;'>" + //$NON-NLS-1$
							entry.getContent().getWellFormedText() + 
							"</div></body>"); //$NON-NLS-1$
			
			// Moving the single browser here takes it away from whichever section showed it
			// before.
			browser.setParent((Composite) s.getClient());
			s.setExpanded(true);
			for (ExpandableComposite ex: news) {
				if (ex.isExpanded()) {
					ex.setExpanded(false);
				}
			}
			process = false;
		}				
	}

	/**
	 * Height cap in points, applied before conversion to pixels.
	 */
	private static final int MAX_HEIGHT_FOR_RESIZING = 	500;
	void createBrowser() {
		// Starts in the view's parent with heightHint 0, so it takes no space until the progress
		// listener measures the loaded content.
		browser = new Browser(parent, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, true);
		gd.heightHint = 0;
		browser.setLayoutData(gd);
		browser.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				// Respects a veto already set by another listener.
				if (!event.doit) { return; }
				URL url;
				try {
					// A location that converts to a URL is opened externally and in-place
					// navigation is cancelled; if parsing or conversion throws, for example for a
					// scheme that URL has no handler for, doit is left unchanged and the embedded
					// browser navigates itself.
					url = new URI(event.location).toURL();
					IWebBrowser extBrowser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
					extBrowser.openURL(url);
					event.doit = false;
				} catch (Exception e) {
				}
			}});
		browser.addProgressListener(new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				// fit the browser height to its content, up to a fixed maximum
				Object val = browser.evaluate("return content.scrollHeight"); //$NON-NLS-1$
				// Adds 10% to the measured height and caps it: a scrollHeight of 300 gives 330,
				// and 600 gives 660, which is capped to 500.
				int height = Math.min((int) (((Number) val).intValue() * 1.1), MAX_HEIGHT_FOR_RESIZING);
				// Converts points to pixels at the native zoom; at zoom 200, 330 becomes 660.
				height = DPIUtil.pointToPixel(height, DPIUtil.getNativeDeviceZoom());

				((GridData) browser.getLayoutData()).heightHint = height;
				// Relayout so the new heightHint takes effect inside the scrolled form.
				scrolledForm.reflow(true);
			}});
	}	
}
