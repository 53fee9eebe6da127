/*
 * Stand-in for CDT's C/C++ breakpoint base class: a platform breakpoint of the CDT debug model whose
 * marker keeps the source handle, ignore count and condition. The marker types are declared in
 * this bundle's plugin.xml, so the platform restores these breakpoints with the workspace.
 */
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;

public abstract class CBreakpoint extends Breakpoint implements ICBreakpoint {
	/**
	 * Marker keys differ from CDT's own org.eclipse.cdt.debug.core.* attribute names, so markers
	 * that CDT itself wrote are not read here.
	 */
	static final String SOURCE_HANDLE = "cdt.standin.sourceHandle";
	static final String IGNORE_COUNT = "cdt.standin.ignoreCount";
	static final String CONDITION = "cdt.standin.condition";

	/**
	 * For the breakpoint manager, which sets the marker when it restores a breakpoint.
	 */
	public CBreakpoint() {
	}

	/**
	 * Makes the marker on the resource with the attributes, then adds the breakpoint to the
	 * breakpoint manager when register is true.
	 */
	protected CBreakpoint(IResource resource, String markerType, Map<String, Object> attributes, boolean register)
			throws CoreException {
		run(getMarkerRule(resource), monitor -> {
			IMarker marker = resource.createMarker(markerType);
			marker.setAttributes(attributes);
			setMarker(marker);
		});
		if (register)
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
	}

	/**
	 * The attributes every C breakpoint's marker holds; message is the text the Breakpoints view
	 * shows.
	 */
	static Map<String, Object> attributes(String sourceHandle, boolean enabled, int ignoreCount, String condition,
			String message) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(IBreakpoint.ID, CDIDebugModel.getPluginIdentifier());
		attributes.put(IBreakpoint.ENABLED, Boolean.valueOf(enabled));
		attributes.put(SOURCE_HANDLE, sourceHandle);
		attributes.put(IGNORE_COUNT, Integer.valueOf(ignoreCount));
		attributes.put(CONDITION, condition);
		attributes.put(IMarker.MESSAGE, message);
		return attributes;
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	@Override
	public String getSourceHandle() throws CoreException {
		return ensureMarker().getAttribute(SOURCE_HANDLE, "");
	}

	@Override
	public int getIgnoreCount() throws CoreException {
		return ensureMarker().getAttribute(IGNORE_COUNT, 0);
	}

	@Override
	public String getCondition() throws CoreException {
		return ensureMarker().getAttribute(CONDITION, "");
	}
}
