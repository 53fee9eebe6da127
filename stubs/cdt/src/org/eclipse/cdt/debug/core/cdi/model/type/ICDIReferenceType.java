/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.type.ICDIReferenceType:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model.type;

public interface ICDIReferenceType extends ICDIDerivedType {
}
