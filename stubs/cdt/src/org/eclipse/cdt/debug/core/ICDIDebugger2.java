package org.eclipse.cdt.debug.core;

public interface ICDIDebugger2 {
}
