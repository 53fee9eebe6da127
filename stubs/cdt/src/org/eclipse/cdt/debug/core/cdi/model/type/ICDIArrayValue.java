/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.type.ICDIArrayValue:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model.type;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;
import org.eclipse.cdt.debug.core.cdi.model.ICDIVariable;

public interface ICDIArrayValue extends ICDIValue {
	ICDIVariable[] getVariables(int index, int length) throws CDIException;
}
