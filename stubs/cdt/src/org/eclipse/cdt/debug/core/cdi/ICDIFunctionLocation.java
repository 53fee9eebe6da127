/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDIFunctionLocation:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi;

public interface ICDIFunctionLocation extends ICDILocation {
}
