/*
 * Reports a problem with a breakpoint, which is the event source. The one-argument constructor
 * leaves description, type and severity unset and sets the remove flag. The four-argument
 * constructor records the problem and clears that flag. removeExisting and removeOnly both return
 * the same flag, so they always agree.
 */
package com.garroria.uv4.core.cdi.events;

import com.garroria.uv4.core.cdi.model.UV4CDIBreakpoint;

import org.eclipse.cdt.debug.core.cdi.event.ICDIBreakpointProblemEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint;

public class UV4CDIBreakpointProblemEvent extends UV4CDIEvent implements ICDIBreakpointProblemEvent {

    private String fDescription = null;
    private String fProblemType = null;
    private int fSeverity = 0;
    private boolean fRemove = true;

    public UV4CDIBreakpointProblemEvent(UV4CDIBreakpoint bp) {
        super(bp);
    }

    public UV4CDIBreakpointProblemEvent(UV4CDIBreakpoint bp, int severity, String problemType, String description) {
        super(bp);

        fSeverity = severity;
        fProblemType = problemType;
        fDescription = description;
        fRemove = false;
    }

    @Override
    public ICDIBreakpoint getBreakpoint() {
        return (ICDIBreakpoint) getSource();
    }

    @Override
    public String getDescription() {
        return fDescription;
    }

    @Override
    public String getProblemType() {
        return fProblemType;
    }

    @Override
    public int getSeverity() {
        return fSeverity;
    }

    @Override
    public boolean removeExisting() {
        return fRemove;
    }

    @Override
    public boolean removeOnly() {
        return fRemove;
    }
}
