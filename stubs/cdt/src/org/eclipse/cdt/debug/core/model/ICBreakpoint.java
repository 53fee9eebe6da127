/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.ICBreakpoint: only the members the UV4
 * plug-ins and this stand-in use.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;

public interface ICBreakpoint extends IBreakpoint {
	String getSourceHandle() throws CoreException;
	int getIgnoreCount() throws CoreException;
	String getCondition() throws CoreException;
}
