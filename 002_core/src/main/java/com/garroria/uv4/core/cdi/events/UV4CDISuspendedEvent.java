/*
 * Suspend event whose reason is built from the stored detail code each time getReason is called. A
 * step end gives a new end-stepping-range object, and a breakpoint stop gives a breakpoint hit for
 * the stored id. Any other detail falls back to the session itself.
 */
package com.garroria.uv4.core.cdi.events;

import com.garroria.uv4.core.cdi.UV4EndSteppingRange;
import com.garroria.uv4.core.cdi.UV4Session;

import org.eclipse.cdt.debug.core.cdi.ICDISessionObject;
import org.eclipse.cdt.debug.core.cdi.event.ICDISuspendedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;
import org.eclipse.debug.core.DebugEvent;

public class UV4CDISuspendedEvent extends UV4CDIEvent implements ICDISuspendedEvent {

    private UV4Session fSession;
    private int fDetail;
    /**
     * Only read when the detail is a breakpoint stop.
     */
    private long fBpID = 0;

    public UV4CDISuspendedEvent(UV4Session session, ICDIObject source, int detail, long bpID) {
        super(source);
        fSession = session;
        fDetail = detail;
        fBpID = bpID;
    }

    @Override
    public ICDISessionObject getReason() {
        ICDISessionObject object = null;
        switch (fDetail) {
            case DebugEvent.STEP_END: // stepping range ended
                object = new UV4EndSteppingRange(fSession);
                break;

            case DebugEvent.BREAKPOINT: // breakpoint hit
                object = new UV4CDIBreakpointHit(fSession, fBpID);
                break;

            default:
                break;
        }

        if (object == null) {
            object = fSession;
        }

        return object;
    }
}
