/*
 * Stand-in for the TreeAge Pro launcher: starts Equinox with the Eclipse bundles in
 * target/bundles, Debian's batik bundles, the plug-in (target/classes) and the application
 * fragment (stubs/app), runs the application and exits when its window closes.
 * Run from the project's root; the news feed defaults to stubs/newsfeed.xml.
 */
package com.dradalia.treeagepro.app;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public final class Launcher {

	public static final String FEED_URL_PROPERTY = "treeagepro.feed.url"; //$NON-NLS-1$

	private Launcher() {}

	public static void main(final String[] args) throws Exception {
		EclipseStarter.setInitialProperties(properties());
		EclipseStarter.run(args, null);
		System.exit(0);
	}

	// the framework settings; extra bundles are added as they are given
	public static Map<String, String> properties(final String... extraBundles) {
		System.getProperties().putIfAbsent(FEED_URL_PROPERTY, new File("stubs/newsfeed.xml").toURI().toString()); //$NON-NLS-1$
		final StringBuilder bundles = new StringBuilder();
		for (final File jar : new File("target/bundles").listFiles()) { //$NON-NLS-1$
			final String name = jar.getName();
			if (!name.startsWith("org.eclipse.osgi-")) { //$NON-NLS-1$
				final boolean early = name.matches("org\\.(apache\\.felix\\.scr|eclipse\\.equinox\\.(common|event))-.*"); //$NON-NLS-1$
				add(bundles, jar.getPath(), early ? "@2:start" : name.startsWith("org.eclipse.core.runtime-") ? "@start" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		for (final String batik : new String[] { "css", "util", "i18n", "gui-util" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			add(bundles, "/usr/share/java/batik-" + batik + ".jar", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		add(bundles, "target/classes/", "@start"); //$NON-NLS-1$ //$NON-NLS-2$
		add(bundles, "stubs/app/", ""); //$NON-NLS-1$ //$NON-NLS-2$
		for (final String extra : extraBundles) {
			add(bundles, extra, ""); //$NON-NLS-1$
		}
		final Map<String, String> props = new HashMap<>();
		props.put("osgi.bundles", bundles.toString()); //$NON-NLS-1$
		props.put("osgi.bundles.defaultStartLevel", "4"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.instance.area.default", new File(System.getProperty("user.home"), "treeagepro-workspace").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		props.put("eclipse.application", "com.dradalia.treeagepro.ui.feedclient.application"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("eclipse.product", "com.dradalia.treeagepro.ui.feedclient.product"); //$NON-NLS-1$ //$NON-NLS-2$
		return props;
	}

	private static void add(final StringBuilder bundles, final String path, final String start) {
		final File file = new File(path).getAbsoluteFile();
		bundles.append(bundles.length() == 0 ? "" : ",").append("reference:").append(file.toURI()).append(start); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
