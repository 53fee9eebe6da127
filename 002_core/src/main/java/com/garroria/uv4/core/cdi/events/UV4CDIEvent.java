/*
 * Base event that holds the object it concerns, returned by getSource. The no-argument constructor
 * leaves that source null for events without one.
 */
package com.garroria.uv4.core.cdi.events;

import org.eclipse.cdt.debug.core.cdi.event.ICDIEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public class UV4CDIEvent implements ICDIEvent {
    private ICDIObject fSource;

    public UV4CDIEvent() {
        fSource = null;
    }

    public UV4CDIEvent(ICDIObject source) {
        fSource = source;
    }

    /**
     * Returns the source of the event.
     * 
     * @return ICDIObject
     */
    public ICDIObject getSource() {
        return fSource;
    }

}
