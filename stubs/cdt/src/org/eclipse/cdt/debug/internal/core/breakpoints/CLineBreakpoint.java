/*
 * Stand-in for CDT's C/C++ line breakpoint: a breakpoint on a line of a source file.
 */
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.Map;

import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class CLineBreakpoint extends CBreakpoint implements ICLineBreakpoint {
	/**
	 * This differs from CDT's marker type org.eclipse.cdt.debug.core.cLineBreakpointMarker. The
	 * address key here and the keys in CBreakpoint are the stub's own, not CDT's.
	 */
	public static final String MARKER = "cdt.standin.cLineBreakpointMarker";
	static final String ADDRESS = "cdt.standin.address";

	public CLineBreakpoint() {
	}

	public CLineBreakpoint(IResource resource, String sourceHandle, int lineNumber, boolean enabled, int ignoreCount,
			String condition, boolean register) throws CoreException {
		this(resource, MARKER, lineAttributes(sourceHandle, lineNumber, enabled, ignoreCount, condition,
				"Line breakpoint: " + sourceHandle + " [line: " + lineNumber + "]"), register);
	}

	protected CLineBreakpoint(IResource resource, String markerType, Map<String, Object> attributes, boolean register)
			throws CoreException {
		super(resource, markerType, attributes, register);
	}

	static Map<String, Object> lineAttributes(String sourceHandle, int lineNumber, boolean enabled, int ignoreCount,
			String condition, String message) {
		Map<String, Object> attributes = attributes(sourceHandle, enabled, ignoreCount, condition, message);
		attributes.put(IMarker.LINE_NUMBER, Integer.valueOf(lineNumber));
		return attributes;
	}

	@Override
	public int getLineNumber() throws CoreException {
		return ensureMarker().getAttribute(IMarker.LINE_NUMBER, -1);
	}

	@Override
	public int getCharStart() throws CoreException {
		return ensureMarker().getAttribute(IMarker.CHAR_START, -1);
	}

	@Override
	public int getCharEnd() throws CoreException {
		return ensureMarker().getAttribute(IMarker.CHAR_END, -1);
	}

	@Override
	public String getAddress() throws CoreException {
		return ensureMarker().getAttribute(ADDRESS, "");
	}
}
