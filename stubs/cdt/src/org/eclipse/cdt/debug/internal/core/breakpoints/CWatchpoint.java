/*
 * Stand-in for CDT's C/C++ watchpoint: a breakpoint on reads and/or writes of an expression.
 */
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.Map;

import org.eclipse.cdt.debug.core.model.ICWatchpoint;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class CWatchpoint extends CBreakpoint implements ICWatchpoint {
	/**
	 * This differs from CDT's marker type org.eclipse.cdt.debug.core.cWatchpointMarker. The
	 * expression, read and write keys below are also the stub's own, not CDT's.
	 */
	public static final String MARKER = "cdt.standin.cWatchpointMarker";
	private static final String EXPRESSION = "cdt.standin.expression";
	private static final String READ = "cdt.standin.read";
	private static final String WRITE = "cdt.standin.write";

	public CWatchpoint() {
	}

	public CWatchpoint(IResource resource, String sourceHandle, boolean writeAccess, boolean readAccess,
			String expression, boolean enabled, int ignoreCount, String condition, boolean register)
			throws CoreException {
		super(resource, MARKER, watchAttributes(sourceHandle, writeAccess, readAccess, expression, enabled,
				ignoreCount, condition), register);
	}

	private static Map<String, Object> watchAttributes(String sourceHandle, boolean writeAccess, boolean readAccess,
			String expression, boolean enabled, int ignoreCount, String condition) {
		Map<String, Object> attributes = attributes(sourceHandle, enabled, ignoreCount, condition,
				"Watchpoint: " + expression);
		attributes.put(EXPRESSION, expression);
		attributes.put(READ, Boolean.valueOf(readAccess));
		attributes.put(WRITE, Boolean.valueOf(writeAccess));
		return attributes;
	}

	@Override
	public String getExpression() throws CoreException {
		return ensureMarker().getAttribute(EXPRESSION, "");
	}

	@Override
	public boolean isReadType() throws CoreException {
		return ensureMarker().getAttribute(READ, false);
	}

	@Override
	public boolean isWriteType() throws CoreException {
		return ensureMarker().getAttribute(WRITE, false);
	}
}
