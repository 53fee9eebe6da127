package org.eclipse.cdt.debug.core.cdi.event;

public interface ICDIBreakpointProblemEvent {
}
