/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.type.ICDIStructType:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model.type;

public interface ICDIStructType extends ICDIType {
	boolean isClass();
	boolean isStruct();
	boolean isUnion();
}
