/*
 * Event signalling that its source object changed; the memory change event extends it.
 */
package com.garroria.uv4.core.cdi.events;

import org.eclipse.cdt.debug.core.cdi.event.ICDIChangedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public class UV4CDIChangedEvent extends UV4CDIEvent implements ICDIChangedEvent {

    public UV4CDIChangedEvent(ICDIObject source) {
        super(source);
    }

}
