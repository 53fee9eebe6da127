/*
 * Event signalling an object was destroyed; the no-argument constructor leaves the source null.
 */
package com.garroria.uv4.core.cdi.events;

import org.eclipse.cdt.debug.core.cdi.event.ICDIDestroyedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public class UV4CDIDestroyedEvent extends UV4CDIEvent implements ICDIDestroyedEvent {

    public UV4CDIDestroyedEvent() {
    }

    public UV4CDIDestroyedEvent(ICDIObject source) {
        super(source);
    }
}
