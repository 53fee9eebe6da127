/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.model.ICAddressBreakpoint.
 */
package org.eclipse.cdt.debug.core.model;

public interface ICAddressBreakpoint extends ICLineBreakpoint {
}
