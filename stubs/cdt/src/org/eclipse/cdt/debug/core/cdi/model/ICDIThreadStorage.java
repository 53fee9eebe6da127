/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIThreadStorage:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

public interface ICDIThreadStorage extends ICDIVariable, ICDIThreadStorageDescriptor {
}
