/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.type.ICDIIntegralValue:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model.type;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;

public interface ICDIIntegralValue extends ICDIValue {
	BigInteger bigIntegerValue() throws CDIException;
	int byteValue() throws CDIException;
	int intValue() throws CDIException;
	long longValue() throws CDIException;
	short shortValue() throws CDIException;
}
