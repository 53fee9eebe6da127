/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDISuspendedEvent:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.event;

import org.eclipse.cdt.debug.core.cdi.ICDISessionObject;

public interface ICDISuspendedEvent extends ICDIEvent {
	ICDISessionObject getReason();
}
