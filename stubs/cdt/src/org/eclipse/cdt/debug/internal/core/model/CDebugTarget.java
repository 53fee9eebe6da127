/*
 * Stand-in for CDT's org.eclipse.cdt.debug.internal.core.model.CDebugTarget: the platform debug
 * target over a CDI target. It joins its launch, sets the platform's C/C++ breakpoints on the CDI
 * target (and follows their later additions, changes and removals), terminates through the CDI
 * target and reports its end when the CDI session is destroyed. It has no threads, stack frames or
 * variables and does not suspend or resume: those are reached through the CDI interfaces.
 */
package org.eclipse.cdt.debug.internal.core.model;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.IBinaryParser.IBinaryObject;
import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.event.ICDIDestroyedEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEventListener;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpointManagement2;
import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.core.cdi.model.ICDIWatchpoint;
import org.eclipse.cdt.debug.core.model.ICAddressBreakpoint;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.cdt.debug.core.model.ICWatchpoint;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

public class CDebugTarget extends DebugElement implements IDebugTarget, ICDIEventListener {
	private static final IThread[] NO_THREADS = new IThread[0];

	private final ILaunch fLaunch;
	private final IProject fProject;
	private final ICDITarget fCDITarget;
	private final String fName;
	private final IProcess fProcess;
	private final IBinaryObject fExecFile;
	private final boolean fCanTerminate;
	private final boolean fCanDisconnect;

	/**
	 * The CDI breakpoint set for each platform breakpoint (the CDI target's setWatchpoint may give
	 * none).
	 */
	private final Map<IBreakpoint, ICDIBreakpoint> fBreakpoints = new ConcurrentHashMap<IBreakpoint, ICDIBreakpoint>();

	public CDebugTarget(ILaunch launch, IProject project, ICDITarget cdiTarget, String name, IProcess process,
			IBinaryObject file, boolean allowsTerminate, boolean allowsDisconnect) {
		super(null);
		fLaunch = launch;
		fProject = project;
		fCDITarget = cdiTarget;
		fName = name;
		fProcess = process;
		fExecFile = file;
		fCanTerminate = allowsTerminate;
		fCanDisconnect = allowsDisconnect;
	}

	public ICDITarget getCDITarget() {
		return fCDITarget;
	}

	/**
	 * Adds this target to its launch, listens to the CDI session's events and to the breakpoint
	 * manager, and sets the supported breakpoints on the CDI target. The stand-in neither stops at
	 * regName nor resumes: the project starts with null and false.
	 */
	public void start(String regName, boolean resume) {
		fLaunch.addDebugTarget(this);
		fCDITarget.getSession().getEventManager().addEventListener(this);
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		manager.addBreakpointListener(this);
		for (IBreakpoint breakpoint : manager.getBreakpoints(CDIDebugModel.getPluginIdentifier()))
			breakpointAdded(breakpoint);
		fireCreationEvent();
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return breakpoint instanceof ICBreakpoint;
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		if (!supportsBreakpoint(breakpoint))
			return;
		try {
			ICDIBreakpoint cdiBreakpoint = setBreakpoint((ICBreakpoint) breakpoint);
			if (cdiBreakpoint != null)
				fBreakpoints.put(breakpoint, cdiBreakpoint);
		} catch (CoreException | CDIException e) {
			CDebugCorePlugin.log(e);
		}
	}

	/**
	 * Sets the breakpoint on the CDI target through its ICDIBreakpointManagement2 methods, enabled
	 * as the platform breakpoint is, with its ignore count and condition.
	 */
	private ICDIBreakpoint setBreakpoint(ICBreakpoint breakpoint) throws CoreException, CDIException {
		ICDIBreakpointManagement2 management = (ICDIBreakpointManagement2) fCDITarget;
		ICDICondition condition = fCDITarget.createCondition(breakpoint.getIgnoreCount(), breakpoint.getCondition());
		boolean enabled = breakpoint.isEnabled();
		if (breakpoint instanceof ICAddressBreakpoint) {
			BigInteger address = BigInteger.valueOf(Long.decode(((ICAddressBreakpoint) breakpoint).getAddress()));
			return management.setAddressBreakpoint(ICDIBreakpoint.REGULAR, fCDITarget.createAddressLocation(address),
					condition, false, enabled);
		}
		if (breakpoint instanceof ICLineBreakpoint) {
			ICLineBreakpoint lbp = (ICLineBreakpoint) breakpoint;
			return management.setLineBreakpoint(ICDIBreakpoint.REGULAR,
					fCDITarget.createLineLocation(lbp.getSourceHandle(), lbp.getLineNumber()), condition, false, enabled);
		}
		if (breakpoint instanceof ICWatchpoint) {
			ICWatchpoint wp = (ICWatchpoint) breakpoint;
			int watchType = (wp.isReadType() ? ICDIWatchpoint.READ : 0) | (wp.isWriteType() ? ICDIWatchpoint.WRITE : 0);
			return management.setWatchpoint(ICDIBreakpoint.REGULAR, watchType, wp.getExpression(), condition, enabled);
		}
		return null;
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		ICDIBreakpoint cdiBreakpoint = fBreakpoints.get(breakpoint);
		if (cdiBreakpoint == null)
			return;
		ICBreakpoint cbp = (ICBreakpoint) breakpoint;
		try {
			cdiBreakpoint.setEnabled(cbp.isEnabled());
			cdiBreakpoint.setCondition(fCDITarget.createCondition(cbp.getIgnoreCount(), cbp.getCondition()));
		} catch (CoreException | CDIException e) {
			CDebugCorePlugin.log(e);
		}
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		ICDIBreakpoint cdiBreakpoint = fBreakpoints.remove(breakpoint);
		if (cdiBreakpoint == null)
			return;
		try {
			fCDITarget.deleteBreakpoints(new ICDIBreakpoint[] { cdiBreakpoint });
		} catch (CDIException e) {
			CDebugCorePlugin.log(e);
		}
	}

	/**
	 * A destroyed event of the CDI target, or one without a source (the session shutting down),
	 * ends this target.
	 */
	@Override
	public void handleDebugEvents(ICDIEvent[] events) {
		for (ICDIEvent event : events) {
			ICDIObject source = event.getSource();
			// Only destroyed events are acted on, unlike CDT's CDebugTarget, which also follows
			// suspended, resumed, changed and created events.
			if (event instanceof ICDIDestroyedEvent && (source == null || source == fCDITarget)) {
				DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
				fBreakpoints.clear();
				fireTerminateEvent();
			}
		}
	}

	@Override
	public boolean canTerminate() {
		return fCanTerminate && !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		return fCDITarget.isTerminated();
	}

	/**
	 * Asks the CDI target to terminate; the end is reported when its session is destroyed.
	 */
	@Override
	public void terminate() throws DebugException {
		try {
			fCDITarget.terminate();
		} catch (CDIException e) {
			throw new DebugException(new Status(IStatus.ERROR, CDIDebugModel.getPluginIdentifier(),
					DebugException.TARGET_REQUEST_FAILED, e.getMessage(), e));
		}
	}

	@Override
	public boolean canDisconnect() {
		return fCanDisconnect && !isTerminated();
	}

	/**
	 * Ends the session as terminate does.
	 */
	@Override
	public void disconnect() throws DebugException {
		terminate();
	}

	@Override
	public boolean isDisconnected() {
		// Always false in this stub, where disconnect only terminates, unlike CDT's CDebugTarget,
		// which reports its disconnected state.
		return false;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public IProcess getProcess() {
		return fProcess;
	}

	@Override
	public ILaunch getLaunch() {
		return fLaunch;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	@Override
	public IThread[] getThreads() {
		return NO_THREADS;
	}

	@Override
	public boolean hasThreads() {
		return false;
	}

	@Override
	public boolean canResume() {
		return false;
	}

	@Override
	public boolean canSuspend() {
		return false;
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	@Override
	public void resume() {
	}

	@Override
	public void suspend() {
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) {
		return null;
	}
}
