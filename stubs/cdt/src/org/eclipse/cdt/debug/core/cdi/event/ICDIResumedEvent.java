/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDIResumedEvent:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.event;

public interface ICDIResumedEvent extends ICDIEvent {
	int CONTINUE = 0;
	int STEP_OVER = 1;
	int STEP_INTO = 2;
	int STEP_RETURN = 5;

	int getType();
}
