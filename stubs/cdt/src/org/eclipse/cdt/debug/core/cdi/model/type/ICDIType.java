/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.type.ICDIType:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model.type;

import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;

public interface ICDIType extends ICDIObject {
	String getTypeName();
	String getDetailTypeName();
}
