/*
 * Names the breakpoint that caused a stop by its id. getBreakpoint looks the breakpoint up in the
 * session's breakpoint manager on each call instead of storing it.
 */
package com.garroria.uv4.core.cdi.events;

import com.garroria.uv4.core.cdi.UV4Session;
import com.garroria.uv4.core.cdi.UV4SessionObject;

import org.eclipse.cdt.debug.core.cdi.ICDIBreakpointHit;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint;

public class UV4CDIBreakpointHit extends UV4SessionObject implements ICDIBreakpointHit {

    long fID = 0;

    public UV4CDIBreakpointHit(UV4Session session, long id) {
        super(session);
        fID = id;
    }

    @Override
    public ICDIBreakpoint getBreakpoint() {
        return getUV4Session().getUV4BreakpointManager().getBreakpoint(fID);
    }
}
