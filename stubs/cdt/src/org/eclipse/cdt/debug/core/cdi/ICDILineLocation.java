/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDILineLocation:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi;

public interface ICDILineLocation extends ICDILocation {
	String getFile();
	int getLineNumber();
}
