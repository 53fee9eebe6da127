/*
 * Event signalling that its source object was restarted; it carries only that source.
 */
package com.garroria.uv4.core.cdi.events;

import org.eclipse.cdt.debug.core.cdi.event.ICDIRestartedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public class UV4CDIRestartedEvent extends UV4CDIEvent implements ICDIRestartedEvent {

    public UV4CDIRestartedEvent(ICDIObject source) {
        super(source);
    }

}
