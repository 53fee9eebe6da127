/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpointManagement2:
 * only the members the UV4 plug-ins and this stand-in use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDIAddressLocation;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.ICDILineLocation;

public interface ICDIBreakpointManagement2 {
	ICDILineBreakpoint setLineBreakpoint(int type, ICDILineLocation location, ICDICondition condition,
			boolean deferred, boolean enabled) throws CDIException;
	ICDIAddressBreakpoint setAddressBreakpoint(int type, ICDIAddressLocation location, ICDICondition condition,
			boolean deferred, boolean enabled) throws CDIException;
	ICDIWatchpoint setWatchpoint(int type, int watchType, String expression, ICDICondition condition,
			boolean enabled) throws CDIException;
}
