/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDIEventManager:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi;

import org.eclipse.cdt.debug.core.cdi.event.ICDIEventListener;

public interface ICDIEventManager {
	void addEventListener(ICDIEventListener listener);
	void removeEventListener(ICDIEventListener listener);
	void shutDown();
}
