/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.ICWatchpoint: only the members the UV4
 * plug-ins use.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.core.runtime.CoreException;

public interface ICWatchpoint extends ICBreakpoint {
	String getExpression() throws CoreException;
	boolean isReadType() throws CoreException;
	boolean isWriteType() throws CoreException;
}
