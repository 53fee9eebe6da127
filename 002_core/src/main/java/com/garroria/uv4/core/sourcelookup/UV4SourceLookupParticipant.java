package com.garroria.uv4.core.sourcelookup;

import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

/**
 * Names the source of a UV4 stack frame: the file of the frame's locator. The object looked up
 * is a CDI stack frame or adapts to one.
 */
public class UV4SourceLookupParticipant extends AbstractSourceLookupParticipant {
	/**
	 * Returns null for other objects and for frames without a source file.
	 */
	@Override
	public String getSourceName(Object object) throws CoreException {
		// Adapters.adapt returns the object itself when it already is a frame; otherwise it asks
		// the object's adapters.
		ICDIStackFrame frame = Adapters.adapt(object, ICDIStackFrame.class);
		if (frame == null)
			return null;
		// If the locator has no file, the result is null.
		return frame.getLocator().getFile();
	}
}
