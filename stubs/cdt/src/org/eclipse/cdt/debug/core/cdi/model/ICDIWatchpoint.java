/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIWatchpoint:
 * only the members the UV4 plug-ins and this stand-in use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;

public interface ICDIWatchpoint extends ICDIBreakpoint {
	int WRITE = 1;
	int READ = 2;

	String getWatchExpression() throws CDIException;
	boolean isReadType();
	boolean isWriteType();
}
