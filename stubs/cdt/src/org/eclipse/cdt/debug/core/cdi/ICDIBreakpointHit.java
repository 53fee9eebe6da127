/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDIBreakpointHit:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi;

import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint;

public interface ICDIBreakpointHit {
	ICDIBreakpoint getBreakpoint();
}
