/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDISession:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi;

public interface ICDISession {
	String getAttribute(String key);
	void setAttribute(String key, String value);
	ICDISessionConfiguration getConfiguration();
	ICDIEventManager getEventManager();
	org.eclipse.cdt.debug.core.cdi.model.ICDITarget[] getTargets();
	void terminate() throws CDIException;
}
