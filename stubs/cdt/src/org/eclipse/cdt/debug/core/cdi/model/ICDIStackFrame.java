/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.ICDILocator;

public interface ICDIStackFrame extends ICDIObject {
	ICDILocator getLocator();
}
