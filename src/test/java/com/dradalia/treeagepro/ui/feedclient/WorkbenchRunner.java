package com.dradalia.treeagepro.ui.feedclient;

import com.dradalia.treeagepro.app.Launcher;
import com.dradalia.treeagepro.ui.feedclient.dialogs.pages.FeedPrefsPage;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.osgi.framework.Bundle;

/**
 * Runs a test class inside the real workbench. On first use it starts Equinox with the
 * TreeAge Pro stand-in application and target/test-classes as a fragment of the plug-in,
 * then loads the test class again through the plug-in bundle and runs each test on the UI
 * thread. Its static helpers are for the tests.
 */
public class WorkbenchRunner extends Runner {

	/**
	 * The plug-in bundle. Static, so Equinox starts once per JVM and later test classes reuse it.
	 */
	private static Bundle host;

	private final Runner delegate;

	public WorkbenchRunner(final Class<?> testClass) throws Exception {
		if (host == null) {
			// A new temporary folder per JVM holds the feed file, the configuration and the
			// workspace, so runs share no state.
			final File runtime = Files.createTempDirectory("feedclient").toFile(); //$NON-NLS-1$
			// Set before properties(), which uses putIfAbsent, so this feed file wins over the
			// default one.
			System.setProperty(Launcher.FEED_URL_PROPERTY, new File(runtime, "feed.xml").toURI().toString()); //$NON-NLS-1$
			final Map<String, String> props = Launcher.properties("target/test-classes/"); //$NON-NLS-1$
			// JUnit and Hamcrest are taken from the application class loader in both worlds, so
			// the Runner from create can be cast to this Runner class and failures are the same
			// AssertionError class.
			props.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*"); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the packages listed above are delegated to the parent loader.
			props.put("osgi.compatibility.bootdelegation", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("osgi.configuration.area", new File(runtime, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("osgi.instance.area", new File(runtime, "workspace").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			props.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			EclipseStarter.setInitialProperties(props);
			for (final Bundle bundle : EclipseStarter.startup(new String[0], null).getBundles()) {
				if (Activator.PLUGIN_ID.equals(bundle.getSymbolicName())) {
					// If no bundle has this name, host stays null and the call below fails.
					host = bundle;
				}
			}
			final Thread application = new Thread(() -> {
				try {
					// run starts the application and blocks until it ends, so it gets its own
					// thread. That thread is a daemon so the JVM can exit after the tests.
					EclipseStarter.run(null);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			});
			application.setDaemon(true);
			application.start();
			// Called on the bundle's copy of this class, so PlatformUI is the framework's.
			host.loadClass(WorkbenchRunner.class.getName()).getMethod("awaitWorkbench").invoke(null); //$NON-NLS-1$
		}
		// The test class is loaded through the plug-in bundle, so it sees the same Activator and
		// store as the running plug-in.
		delegate = (Runner) host.loadClass(WorkbenchRunner.class.getName()).getMethod("create", String.class) //$NON-NLS-1$
				.invoke(null, testClass.getName());
	}

	@Override
	public Description getDescription() {
		return delegate.getDescription();
	}

	@Override
	public void run(final RunNotifier notifier) {
		delegate.run(notifier);
	}

	// the following run in the copy of this class that the plug-in bundle loads

	public static void awaitWorkbench() throws InterruptedException {
		// First wait for the workbench to run and the startup jobs to finish.
		while (!PlatformUI.isWorkbenchRunning() || !Job.getJobManager().isIdle()) {
			Thread.sleep(100);
		}
		final boolean[] open = new boolean[1];
		while (!open[0]) {
			// getActiveWorkbenchWindow gives null off the UI thread, so it is asked in syncExec.
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
		}
	}

	public static Runner create(final String testClass) throws Exception {
		return new BlockJUnit4ClassRunner(Class.forName(testClass)) {
			@Override
			protected Statement methodBlock(final FrameworkMethod method) {
				// Wraps the whole method block, @Before included, so setUp also runs on the UI
				// thread.
				final Statement statement = super.methodBlock(method);
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						final Throwable[] failure = new Throwable[1];
						Display.getDefault().syncExec(() -> {
							try {
								statement.evaluate();
							} catch (final Throwable t) {
								// Kept and thrown again on the runner thread, so JUnit gets the
								// original failure and not an exception wrapped by syncExec.
								failure[0] = t;
							}
						});
						if (failure[0] != null) {
							throw failure[0];
						}
					}
				};
			}
		};
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	// closes the view and brings back an empty store and the default preferences
	static void reset() {
		// Wait first, so a job left over from the last test cannot fill the store after it is
		// cleared.
		spin(() -> Job.getJobManager().isIdle());
		final IViewPart view = page().findView(NewsFeedView.ID);
		if (view != null) {
			page().hideView(view);
		}
		final IPreferenceStore prefs = Activator.getPlugin().getPreferenceStore();
		for (final String key : new String[] { FeedStore.FEED_READ, FeedPrefsPage.ALL_TYPES, FeedPrefsPage.UPDATES, FeedPrefsPage.MAX_COUNT }) {
			prefs.setToDefault(key);
		}
		FeedStore.clearFeedStore();
	}

	static File feedFile() {
		return new File(URI.create(System.getProperty(Launcher.FEED_URL_PROPERTY)));
	}

	static void feed(final String... entries) throws Exception {
		// Overwrites the whole file. The tp prefix is the namespace that entry() uses for the
		// filter element.
		Files.writeString(feedFile().toPath(), "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:tp='urn:treeagepro:feed'>" //$NON-NLS-1$
				+ "<title>Test News</title>" + String.join("", entries) + "</feed>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	// an entry titled by its id, updated on the given day of November 2026
	static String entry(final String id, final int day, final String filter) {
		// Positional %s takes id, day and filter in turn; %1$s repeats the id as the title and as
		// the content. For example, entry("a", 3, null) is updated 2026-11-03T00:00:00Z. Day must
		// be 1 to 30, or the date cannot be parsed.
		return String.format("<entry><id>%s</id><title>%1$s</title><updated>2026-11-%02dT00:00:00Z</updated>" //$NON-NLS-1$
				+ "<content type='html'>&lt;p id='p'&gt;%1$s&lt;/p&gt;</content>%s</entry>", id, day, //$NON-NLS-1$
				filter == null ? "" : "<tp:filter " + filter + "/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	// runs the feed update Job and the UI work it hands on
	static void fetch() {
		FeedStore.updateEntryList();
		spin(() -> Job.getJobManager().isIdle());
	}

	// runs the event loop until done and no event is left
	static void spin(final BooleanSupplier done) {
		// Must run on the UI thread; the tests do, through create.
		final Display display = Display.getCurrent();
		final long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Read before dispatching, so the loop returns only when done held and no event was
			// pending; events posted by the finished work still run.
			final boolean finished = done.getAsBoolean();
			if (!display.readAndDispatch()) {
				if (finished) {
					return;
				}
				// Yields rather than Display.sleep, which would wait for an event that a finishing
				// job may never post.
				Thread.yield();
			}
		}
		throw new AssertionError("timed out"); //$NON-NLS-1$
	}

	// every control of the given type under root, in tree order
	static <T> List<T> find(final Control root, final Class<T> type) {
		final List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (final Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	// runs open, which opens the preference dialog, and hands the dialog to use while it is open
	static void inPrefsDialog(final Runnable open, final Consumer<PreferenceDialog> use) {
		// Queued before open, because open runs the dialog's event loop and returns only when the
		// dialog closes. The callback then runs inside that loop. JFace stores the dialog as the
		// data of its shell. If no dialog is open when the callback runs, use is not called.
		Display.getCurrent().asyncExec(() -> {
			for (final Shell shell : Display.getCurrent().getShells()) {
				if (shell.getData() instanceof PreferenceDialog) {
					use.accept((PreferenceDialog) shell.getData());
				}
			}
		});
		open.run();
	}
}
