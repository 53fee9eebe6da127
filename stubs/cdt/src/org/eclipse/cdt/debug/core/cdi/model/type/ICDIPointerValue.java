/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.type.ICDIPointerValue:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model.type;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;

public interface ICDIPointerValue extends ICDIValue {
	BigInteger pointerValue() throws CDIException;
}
