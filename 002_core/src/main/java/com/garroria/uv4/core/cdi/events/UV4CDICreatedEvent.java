/*
 * Event signalling that its source object was created; it carries only that source.
 */
package com.garroria.uv4.core.cdi.events;

import org.eclipse.cdt.debug.core.cdi.event.ICDICreatedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public class UV4CDICreatedEvent extends UV4CDIEvent implements ICDICreatedEvent {

    public UV4CDICreatedEvent(ICDIObject source) {
        super(source);
    }
}
