/*
 * Stand-in for CDT's C/C++ address breakpoint: a breakpoint on a code address, kept as "0x" hex
 * text.
 */
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.Map;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.debug.core.model.ICAddressBreakpoint;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class CAddressBreakpoint extends CLineBreakpoint implements ICAddressBreakpoint {
	/**
	 * CDT's own address breakpoints use the marker type
	 * org.eclipse.cdt.debug.core.cAddressBreakpointMarker; this stub declares a different one.
	 */
	public static final String MARKER = "cdt.standin.cAddressBreakpointMarker";

	public CAddressBreakpoint() {
	}

	public CAddressBreakpoint(IResource resource, String sourceHandle, int lineNumber, IAddress address,
			boolean enabled, int ignoreCount, String condition, boolean register) throws CoreException {
		super(resource, MARKER, addressAttributes(sourceHandle, lineNumber, "0x" + address.getValue().toString(16),
				enabled, ignoreCount, condition), register);
	}

	private static Map<String, Object> addressAttributes(String sourceHandle, int lineNumber, String address,
			boolean enabled, int ignoreCount, String condition) {
		Map<String, Object> attributes = lineAttributes(sourceHandle, lineNumber, enabled, ignoreCount, condition,
				"Address breakpoint: [address: " + address + "]");
		attributes.put(ADDRESS, address);
		return attributes;
	}
}
