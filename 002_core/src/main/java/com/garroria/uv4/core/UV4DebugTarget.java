/*
 * CDT debug target for UV4 that is constructed and started inside a single workspace operation. It
 * accepts a breakpoint only if the base class supports it and a CDI target exists. It then allows
 * address breakpoints and any other kinds the base class accepts, but rejects line breakpoints
 * whose file and line do not resolve to a valid address through the UV4 CDI target.
 */
package com.garroria.uv4.core;

import com.garroria.uv4.core.cdi.UV4Locator;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.core.model.ICAddressBreakpoint;
import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;

public class UV4DebugTarget extends CDebugTarget {

	public UV4DebugTarget(ILaunch launch, IProject project, ICDITarget target, String name, IProcess process, IBinaryParser.IBinaryObject exe, boolean canTerminate, boolean canDisconnect) {
		super(launch, project, target, name, process, exe, canTerminate, canDisconnect);
	}

	public static IDebugTarget newDebugTarget(final ILaunch launch, final IProject project, final ICDITarget target, final String name, 
	        final IProcess process, final IBinaryParser.IBinaryObject exe, final boolean canTerminate, final boolean canDisconnect, 
	            final String regName, final boolean resume) throws DebugException {
        // The one-element array lets the anonymous runnable hand the created target back, since
        // locals captured by an anonymous class must be effectively final.
        final IDebugTarget[] proxyTarget = new IDebugTarget[1];
        IWorkspaceRunnable r = new IWorkspaceRunnable() {

            public void run(IProgressMonitor m) throws CoreException {
                proxyTarget[0] = new UV4DebugTarget(launch, project, target, name, process, exe, canTerminate, canDisconnect);
                ((CDebugTarget) proxyTarget[0]).start(regName, resume);
            }
        };
        try {
            // Runs construction and start as one workspace operation; passing a null monitor means
            // no progress is reported.
            ResourcesPlugin.getWorkspace().run(r, null);
        } catch (CoreException e) {
            CDebugCorePlugin.log(e);
            // The failure is logged first, then rethrown as a DebugException carrying the same
            // status.
            throw new DebugException(e.getStatus());
        }
        return proxyTarget[0];
	}
	
	public boolean supportsBreakpoint( IBreakpoint breakpoint ) {
		boolean result = super.supportsBreakpoint( breakpoint );
		if (!result)
			return false;
		
		// The cast requires the CDI target to be a UV4CDITarget; any other type would throw
		// ClassCastException here.
		UV4CDITarget target = (UV4CDITarget)getCDITarget();
		if (target == null) {
			return false;
		}
		
		if ( breakpoint instanceof ICAddressBreakpoint ) {
			return true;
		} else if ( breakpoint instanceof ICLineBreakpoint ) {
			ICLineBreakpoint lbp = (ICLineBreakpoint) breakpoint;
			try {
				String file = lbp.getSourceHandle();
				int line = lbp.getLineNumber();
				// Asks the target to map file and line to a location; a null result or an invalid
				// address means the breakpoint cannot be placed.
				UV4Locator loc = (UV4Locator) target.createLineLocation( file, line );
				if (loc == null || !loc.isAddressValid())
					return false;
			} catch (CoreException e) {
				return false;
			}
		}
		// Breakpoints of other kinds that the base class already accepted are allowed.
		return true;
	}
}
