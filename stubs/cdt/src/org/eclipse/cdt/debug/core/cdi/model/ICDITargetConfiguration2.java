/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDITargetConfiguration2:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

public interface ICDITargetConfiguration2 extends ICDITargetConfiguration {
	boolean supportsAddressBreaksOnStartup();
}
