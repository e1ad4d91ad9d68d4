/*
 * Supplies the Eclipse platform log belonging to the OSGi bundle that contains this class.
 */
package com.dradalia.treeagepro.core.util;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

public final class LoggingUtil {

	private LoggingUtil() {}

	public static ILog getLog() {
		return Platform.getLog(FrameworkUtil.getBundle(LoggingUtil.class));
	}
}
