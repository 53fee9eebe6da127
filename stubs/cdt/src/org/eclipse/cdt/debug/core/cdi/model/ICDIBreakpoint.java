/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint:
 * only the members the UV4 plug-ins and this stand-in use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;

public interface ICDIBreakpoint extends ICDIObject {
	int REGULAR = 0;
	int TEMPORARY = 1;
	int HARDWARE = 2;

	void setCondition(ICDICondition condition) throws CDIException;
	void setEnabled(boolean enabled) throws CDIException;
}
