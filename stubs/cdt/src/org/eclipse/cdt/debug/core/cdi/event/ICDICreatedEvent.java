/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDICreatedEvent:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.event;

public interface ICDICreatedEvent extends ICDIEvent {
}
