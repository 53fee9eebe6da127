/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.CDIDebugModel: creates and finds the C/C++ line,
 * address and watch breakpoints (this stand-in's own breakpoint classes) in the platform's
 * breakpoint manager.
 */
package org.eclipse.cdt.debug.core;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.debug.core.model.ICAddressBreakpoint;
import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.cdt.debug.core.model.ICWatchpoint;
import org.eclipse.cdt.debug.internal.core.breakpoints.CAddressBreakpoint;
import org.eclipse.cdt.debug.internal.core.breakpoints.CLineBreakpoint;
import org.eclipse.cdt.debug.internal.core.breakpoints.CWatchpoint;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;

public class CDIDebugModel {
	/**
	 * The debug model of the C/C++ breakpoints and debug targets (this bundle's id).
	 */
	public static String getPluginIdentifier() {
		// CDT returns "org.eclipse.cdt.debug.core" here. In this code, the breakpoints belong to
		// this bundle's own model.
		return "cdt.standin";
	}

	/**
	 * Returns the line breakpoint of the model with this source handle and line on this resource,
	 * or null.
	 */
	public static ICLineBreakpoint lineBreakpointExists(String sourceHandle, IResource resource, int lineNumber)
			throws CoreException {
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(getPluginIdentifier());
		for (IBreakpoint breakpoint : breakpoints) {
			if (!(breakpoint instanceof ICLineBreakpoint))
				continue;
			ICLineBreakpoint lbp = (ICLineBreakpoint) breakpoint;
			if (resource.equals(lbp.getMarker().getResource()) && sourceHandle.equals(lbp.getSourceHandle())
					&& lbp.getLineNumber() == lineNumber)
				return lbp;
		}
		return null;
	}

	/**
	 * The type (regular, temporary, hardware) is not kept.
	 */
	public static ICLineBreakpoint createLineBreakpoint(String sourceHandle, IResource resource, int type,
			int lineNumber, boolean enabled, int ignoreCount, String condition, boolean register) throws CoreException {
		return new CLineBreakpoint(resource, sourceHandle, lineNumber, enabled, ignoreCount, condition, register);
	}

	/**
	 * The module and type are not kept.
	 */
	public static ICAddressBreakpoint createAddressBreakpoint(String module, String sourceHandle, IResource resource,
			int type, int lineNumber, IAddress address, boolean enabled, int ignoreCount, String condition,
			boolean register) throws CoreException {
		return new CAddressBreakpoint(resource, sourceHandle, lineNumber, address, enabled, ignoreCount, condition,
				register);
	}

	/**
	 * The memory space and range are not kept.
	 */
	public static ICWatchpoint createWatchpoint(String sourceHandle, IResource resource, boolean writeAccess,
			boolean readAccess, String expression, String memorySpace, BigInteger range, boolean enabled,
			int ignoreCount, String condition, boolean register) throws CoreException {
		return new CWatchpoint(resource, sourceHandle, writeAccess, readAccess, expression, enabled, ignoreCount,
				condition, register);
	}
}
