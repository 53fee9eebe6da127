/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDIBreakpointProblemEvent:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.event;

import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint;

public interface ICDIBreakpointProblemEvent extends ICDIEvent {
	ICDIBreakpoint getBreakpoint();
	String getDescription();
	String getProblemType();
	int getSeverity();
	boolean removeExisting();
	boolean removeOnly();
}
