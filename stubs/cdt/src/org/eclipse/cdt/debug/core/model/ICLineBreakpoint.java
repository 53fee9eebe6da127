package org.eclipse.cdt.debug.core.model;

public interface ICLineBreakpoint {
}
