/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDIEvent:
 * only the members the UV4 plug-ins and this stand-in use.
 */
package org.eclipse.cdt.debug.core.cdi.event;

import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public interface ICDIEvent {
	ICDIObject getSource();
}
