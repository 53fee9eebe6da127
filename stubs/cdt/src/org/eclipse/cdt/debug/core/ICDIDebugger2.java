/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.ICDIDebugger2: the UV4 plug-ins only implement it.
 */
package org.eclipse.cdt.debug.core;

public interface ICDIDebugger2 {
}
