package org.eclipse.cdt.debug.core.cdi.model;

public interface ICDILocationBreakpoint {
}
