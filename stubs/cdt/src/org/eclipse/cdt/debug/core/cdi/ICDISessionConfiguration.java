/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDISessionConfiguration:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi;

public interface ICDISessionConfiguration {
	boolean terminateSessionOnExit();
}
