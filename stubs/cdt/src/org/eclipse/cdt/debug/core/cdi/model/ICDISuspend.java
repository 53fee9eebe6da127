/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDISuspend:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

public interface ICDISuspend {
}
