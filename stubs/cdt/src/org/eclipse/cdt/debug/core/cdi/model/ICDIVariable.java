/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIVariable:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;

public interface ICDIVariable extends ICDIVariableDescriptor {
	ICDIVariable[] getVariables() throws CDIException;
	ICDIValue getValue() throws CDIException;
	void setValue(ICDIValue value) throws CDIException;
	void setValue(String expression) throws CDIException;
	boolean isEditable() throws CDIException;
}
