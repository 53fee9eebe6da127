/*
 * Resume event for a source object; getType returns the resume type exactly as the caller passed
 * it.
 */
package com.garroria.uv4.core.cdi.events;

import org.eclipse.cdt.debug.core.cdi.event.ICDIResumedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public class UV4CDIResumedEvent extends UV4CDIEvent implements ICDIResumedEvent {

    private int fType;

    public UV4CDIResumedEvent(ICDIObject source, int type) {
        super(source);
        fType = type;
    }

    @Override
    public int getType() {
        return fType;
    }
}
