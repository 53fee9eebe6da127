/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIVariableDescriptor:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.type.ICDIType;

public interface ICDIVariableDescriptor extends ICDIObject {
	String getName();
	String getQualifiedName() throws CDIException;
	ICDIType getType() throws CDIException;
	String getTypeName() throws CDIException;
	ICDIVariableDescriptor getVariableDescriptorAsArray(int start, int length) throws CDIException;
	ICDIVariableDescriptor getVariableDescriptorAsType(String type) throws CDIException;
	int sizeof() throws CDIException;
	boolean equals(ICDIVariableDescriptor varDesc);
}
