/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIWatchpoint2:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;

public interface ICDIWatchpoint2 extends ICDIWatchpoint {
	String getMemorySpace() throws CDIException;
	BigInteger getRange() throws CDIException;
}
