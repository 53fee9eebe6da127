/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.ICLineBreakpoint: only the members the UV4
 * plug-ins use.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;

public interface ICLineBreakpoint extends ICBreakpoint, ILineBreakpoint {
	/**
	 * The address as text ("0x" hex), "" for a breakpoint set on a source line.
	 */
	String getAddress() throws CoreException;
}
