/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.CDebugCorePlugin: its log.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class CDebugCorePlugin {
	/**
	 * Writes the throwable to the platform log (a CoreException with its own status).
	 */
	public static void log(Throwable t) {
		IStatus status;
		if (t instanceof CoreException)
			status = ((CoreException) t).getStatus();
		else
			status = new Status(IStatus.ERROR, CDIDebugModel.getPluginIdentifier(), t.getMessage(), t);
		Platform.getLog(CDebugCorePlugin.class).log(status);
	}
}
