/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDILocator:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi;

public interface ICDILocator extends ICDILineLocation, ICDIAddressLocation {
}
