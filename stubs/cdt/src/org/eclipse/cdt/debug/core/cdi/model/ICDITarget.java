/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDITarget:
 * only the members the UV4 plug-ins and this stand-in use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDIAddressLocation;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.ICDILineLocation;
import org.eclipse.cdt.debug.core.cdi.ICDISessionObject;

public interface ICDITarget extends ICDIObject, ICDISessionObject {
	ICDIThread[] getThreads() throws CDIException;
	ICDICondition createCondition(int ignoreCount, String expression);
	ICDILineLocation createLineLocation(String file, int line);
	ICDIAddressLocation createAddressLocation(BigInteger address);
	void deleteBreakpoints(ICDIBreakpoint[] breakpoints) throws CDIException;
	void terminate() throws CDIException;
	boolean isTerminated();
}
