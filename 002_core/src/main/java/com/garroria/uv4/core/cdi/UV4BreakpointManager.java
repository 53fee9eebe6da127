/*
 * Keeps a session's table of debugger breakpoints, keyed by the numeric ID the target assigns, and
 * keeps it in step with both the Eclipse breakpoint manager and change reports from the UV side.
 * Requests from the debugger (set, change, reinstall, delete) either call the breakpoint objects
 * directly or go through install, which runs later on the DebugPlugin async queue and finishes in
 * installingCompleted, where the entry is stored and CDI events are fired. Reports from UV arrive
 * as space-separated text in breakpointChangedInUV or through enumerateBreakpoints, are parsed by
 * createUV4CDIBreakpoint, and may create matching platform breakpoints through createCBreakpoint.
 * The lock guards the in-progress counter, the deferred list and compound map updates; while the
 * counter is nonzero, UV change reports are dropped.
 */
package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.cdi.events.UV4CDIChangedEvent;
import com.garroria.uv4.core.cdi.events.UV4CDICreatedEvent;
import com.garroria.uv4.core.cdi.events.UV4CDIDestroyedEvent;
import com.garroria.uv4.core.cdi.model.UV4CDIAddressBreakpoint;
import com.garroria.uv4.core.cdi.model.UV4CDIBreakpoint;
import com.garroria.uv4.core.cdi.model.UV4CDILineBreakpoint;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.core.cdi.model.UV4CDIWatchpoint;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.model.ICDIAddressBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIDisposable;
import org.eclipse.cdt.debug.core.cdi.model.ICDILineBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIWatchpoint;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.cdt.debug.core.model.ICWatchpoint;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * This class manages the breakpoints of a session.
 */
public class UV4BreakpointManager extends UV4SessionObject implements ICDIDisposable
{
	/**
	 * Typed empty array passed to toArray so getBreakpoints returns an ICDIBreakpoint[] and an
	 * empty table yields a zero-length array rather than null.
	 */
	private static final ICDIBreakpoint[] NO_BREAKPOINTS = new ICDIBreakpoint[0];

	/**
	 * Keyed by breakpoint ID; entries created by setLineBreakpoint, setAddressBreakpoint or
	 * setWatchpoint start with ID 0 and are only stored by installingCompleted once install has
	 * given them a nonzero ID.
	 */
	private Map<Long, UV4CDIBreakpoint> fBreakPoints;

	/**
	 * Breakpoints found by enumeration that still need a platform breakpoint; filled by
	 * installEnumeratedBreakpoints and consumed one entry per runnable by
	 * installNextDeferredBreakpoint, always under lock.
	 */
	private ArrayList<UV4CDIBreakpoint> fBreakPointsToInstall;

	/**
	 * Count of install, reinstall and change operations in progress; while it is nonzero,
	 * breakpointChangedInUV ignores every report.
	 */
	private int fInstalling;

	private final Object lock = new Object();

	/**
	 * Runs one queued install on the DebugPlugin async queue and then always hands the breakpoint
	 * to installingCompleted.
	 */
	class BPInstallRunnable implements Runnable
	{
		UV4CDIBreakpoint fBP;

		public BPInstallRunnable(UV4CDIBreakpoint bp)
		{
			fBP = bp;
		}

		@Override
		public void run()
		{
			try
			{
				// Skips the install when the breakpoint is already installed, e.g. when
				// setLineBreakpoint reused an existing entry, but completion still runs so events
				// fire.
				if (!fBP.isInstalled())
					fBP.install();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Called outside the try so that the counter is decremented and the installing flag
			// cleared even when install throws.
			installingCompleted(fBP);
		}
	}

	/**
	 * Constructor for UV4BreakpointManager.
	 */
	public UV4BreakpointManager(UV4Session session)
	{
		super(session);

		fBreakPoints = new ConcurrentHashMap<Long, UV4CDIBreakpoint>();
		fBreakPointsToInstall = new ArrayList<UV4CDIBreakpoint>();
		fInstalling = 0; // number of breakpoints being installed
	}

	public ICDIBreakpoint[] getBreakpoints() throws CDIException
	{
		// The map is a ConcurrentHashMap, so this snapshot can be taken without the lock while
		// installs run.
		return fBreakPoints.values().toArray(NO_BREAKPOINTS);
	}

	/*
	 * Adds a break point to the table.
	 */
	private void addBreakpoint(UV4CDIBreakpoint bp)
	{
		// A null comes from createUV4CDIBreakpoint when parsing fails or the type is complex; it
		// is simply not stored.
		if (bp == null)
			return;

		long id = bp.getID();
		synchronized (lock)
		{
			fBreakPoints.put(id, bp);
		}
	}

	public void dispose()
	{
		fBreakPoints.clear();
	}

	public UV4CDIBreakpoint getBreakpoint(ICDIBreakpoint breakpoint)
	{
		// Only this package's breakpoint type is managed; any other ICDIBreakpoint yields null,
		// which deleteBreakpoints skips.
		if (breakpoint instanceof UV4CDIBreakpoint)
			return (UV4CDIBreakpoint) breakpoint;
		return null;
	}

	public UV4CDIBreakpoint getBreakpoint(long id)
	{
		return fBreakPoints.get(id);
	}

	/*
	 * Given an address returns the corresponding breakpoint. Returns null if no breakpoint exists.
	 */
	public UV4CDIBreakpoint getBreakpoint(BigInteger address)
	{
		// Linear scan over all entries; the first match wins if several breakpoints share an
		// address.
		for (UV4CDIBreakpoint bp : fBreakPoints.values())
		{
			if (address.equals(bp.getAddress()))
				return bp;
		}
		return null;
	}

	/*
	 * Given an address returns the corresponding line breakpoint. Returns null if no breakpoint exists.
	 */
	public UV4CDILineBreakpoint getLineBreakpoint(BigInteger address)
	{
		for (UV4CDIBreakpoint bp : fBreakPoints.values())
		{
			if (address.equals(bp.getAddress()) && (bp instanceof UV4CDILineBreakpoint))
				return (UV4CDILineBreakpoint) bp;
		}
		return null;
	}

	/*
	 * Given an address returns the corresponding address breakpoint. Returns null if no breakpoint exists.
	 */
	public UV4CDIAddressBreakpoint getAddressBreakpoint(BigInteger address)
	{
		for (UV4CDIBreakpoint bp : fBreakPoints.values())
		{
			if (address.equals(bp.getAddress()) && (bp instanceof UV4CDIAddressBreakpoint))
				return (UV4CDIAddressBreakpoint) bp;
		}
		return null;
	}

	/*
	 * Given an address and watch type returns the corresponding watch point. Returns null if no watch point exists.
	 */
	public UV4CDIWatchpoint getWatchpoint(BigInteger address, int watchType)
	{
		for (UV4CDIBreakpoint ubp : fBreakPoints.values())
		{
			// Address alone is not enough for watchpoints: a read and a write watch on the same
			// address are separate entries.
			if ((ubp instanceof UV4CDIWatchpoint) == false)
				continue;

			UV4CDIWatchpoint wp = (UV4CDIWatchpoint) ubp;
			if (address.equals(wp.getAddress()) && (watchType == wp.getWatchType()))
				return wp;
		}
		return null;
	}

	/**
	 * Finds the Eclipse platform breakpoint that corresponds to a CDI breakpoint: line breakpoints
	 * by file and line then address, address breakpoints by address, watchpoints by expression and
	 * access type. Returns null when there is no locator or no match.
	 */
	private ICBreakpoint getCBreakpoint(UV4CDIBreakpoint bp)
	{
		if (bp instanceof UV4CDILineBreakpoint)
		{
			UV4Locator locator = ((UV4CDILineBreakpoint) bp).getUV4Locator();
			if (locator != null)
				return getCLineBreakpoint(locator);
		}
		else if (bp instanceof UV4CDIAddressBreakpoint)
		{
			UV4Locator locator = ((UV4CDIAddressBreakpoint) bp).getUV4Locator();
			if (locator != null)
				return getCLineBreakpoint(locator.getAddress());
		}
		else if (bp instanceof UV4CDIWatchpoint)
		{
			return getCWatchPoint((UV4CDIWatchpoint) bp);
		}
		return null;
	}

	private ICLineBreakpoint getCLineBreakpoint(UV4Locator locator)
	{
		ICLineBreakpoint cBP = null;
		try
		{
			String file = locator.getFile();
			int lineNumber = locator.getLineNumber();
			// Without a source file no file/line lookup is possible, so null is returned without
			// trying the address search.
			if (file == null || file.isEmpty())
				return cBP;

			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			Object fileForLocation = root.getFileForLocation(new org.eclipse.core.runtime.Path(file));
			// Falls back to the workspace root when the path is outside the workspace, so the
			// lookup still has a resource.
			if (fileForLocation == null)
				fileForLocation = root;

			cBP = CDIDebugModel.lineBreakpointExists(file, (IResource) fileForLocation, lineNumber);
			if (cBP != null)
				return cBP;

			// If no breakpoint matches file and line, a platform line breakpoint at the same
			// address is searched for instead.
			return getCLineBreakpoint(locator.getAddress());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return cBP;
	}

	private ICLineBreakpoint getCLineBreakpoint(BigInteger address)
	{
		String modelId = CDIDebugModel.getPluginIdentifier();
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint[] breakpoints = manager.getBreakpoints(modelId);

		for (int i = 0; i < breakpoints.length; i++)
		{
			if (breakpoints[i] instanceof ICLineBreakpoint)
			{
				ICLineBreakpoint cBP = (ICLineBreakpoint) breakpoints[i];
				try
				{
					String addressText = cBP.getAddress();
					if (addressText == null || addressText.isEmpty())
						continue;

					// Long.decode accepts the stored text as decimal, "0x"-prefixed hex or
					// leading-zero octal, e.g. "0x8000" gives 32768.
					long nAdr = Long.decode(addressText);
					BigInteger bpAddress = BigInteger.valueOf(nAdr);
					if (address.equals(bpAddress) == false)
						continue;

					return cBP;
				}
				catch (CoreException e)
				{
				}
			}
		}
		return null;
	}

	private ICWatchpoint getCWatchPoint(UV4CDIWatchpoint wp)
	{
		String modelId = CDIDebugModel.getPluginIdentifier();
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint[] breakpoints = manager.getBreakpoints(modelId);

		for (int i = 0; i < breakpoints.length; i++)
		{
			if (breakpoints[i] instanceof ICWatchpoint)
			{
				ICWatchpoint cWP = (ICWatchpoint) breakpoints[i];
				try
				{
					String expr = cWP.getExpression();
					// A platform watchpoint matches only when its expression equals this one and
					// both read and write flags agree.
					if (expr == null || expr.equals(wp.getWatchExpression()) == false)
						continue;

					boolean read = cWP.isReadType();
					boolean write = cWP.isWriteType();
					if (read != wp.isReadType() || write != wp.isWriteType())
						continue;

					return cWP;
				}
				catch (Exception e)
				{
				}
			}
		}

		return null;
	}

	private boolean isInstalling()
	{
		boolean installing = false;
		synchronized (lock)
		{
			installing = (fInstalling != 0);
		}
		return installing;
	}

	/**
	 * Marks the breakpoint as installing and counts it before posting, so enumeration skips it and
	 * UV reports are ignored until installingCompleted undoes both.
	 */
	private void install(UV4CDIBreakpoint bp)
	{
		synchronized (lock)
		{
			fInstalling++;
			bp.setInstalling(true);
		}

		// Post this runnable to the execution queue. This will make sure breakpoints are processed in execution order.
		BPInstallRunnable runnable = new BPInstallRunnable(bp);
		DebugPlugin.getDefault().asyncExec(runnable);
	}

	/**
	 * This is the final method called in the breakpoint install flow.
	 */
	private void installingCompleted(UV4CDIBreakpoint bp)
	{
		long id = bp.getID();
		synchronized (lock)
		{
			// ID 0 means install did not obtain an ID from the target, so nothing is stored and no
			// events are fired; the counter is still decremented below.
			if (id != 0)
			{
				// Entries already in the table are kept; only a newly installed breakpoint is
				// inserted.
				if (getBreakpoint(id) == null)
					fBreakPoints.put(id, bp);

				getUV4EventManager().addEvent(new UV4CDIChangedEvent(bp));
				// The created event is sent only once per breakpoint; later completions send just
				// the changed event.
				if (!bp.isRegistered())
				{
					bp.setRegistered(true);
					getUV4EventManager().addEvent(new UV4CDICreatedEvent(bp));
				}

				getUV4EventManager().fireEvents();
			}

			// Guarded so the counter cannot go below zero.
			if (fInstalling > 0)
				--fInstalling;
			bp.setInstalling(false);
		}

		// Each completion pulls at most one more deferred breakpoint, so the deferred list drains
		// one entry per finished install.
		installNextDeferredBreakpoint();
	}

	/**
	 * Removes and reinstalls synchronously on the calling thread; the target may hand out a new
	 * ID, so the table entry is re-keyed from the old ID to the new one.
	 */
	public void reinstallBreakpoint(UV4CDIBreakpoint bp)
	{
		synchronized (lock)
		{
			fInstalling++;
		}
		long id = bp.getID();
		try
		{
			bp.remove();
			bp.install();
		}
		catch (CDIException e)
		{
			e.printStackTrace();
		}

		long newId = bp.getID();
		synchronized (lock)
		{
			// An ID of 0 was never stored, so there is nothing to remove; likewise a failed
			// install leaving ID 0 is not re-added.
			if (id != 0)
				fBreakPoints.remove(id);

			if (newId != 0)
				fBreakPoints.put(newId, bp);

			fInstalling--;
		}

		getUV4EventManager().addEvent(new UV4CDIChangedEvent(bp));
		getUV4EventManager().fireEvents();
	}

	/**
	 * Applies a changed setting synchronously while the counter is raised, so the UV report caused
	 * by this change is ignored, then fires a changed event even if change() threw.
	 */
	public void changeBreakpoint(UV4CDIBreakpoint bp)
	{
		synchronized (lock)
		{
			fInstalling++;
		}

		try
		{
			bp.change();
		}
		catch (CDIException e)
		{
			e.printStackTrace();
		}

		synchronized (lock)
		{
			fInstalling--;
		}

		getUV4EventManager().addEvent(new UV4CDIChangedEvent(bp));
		getUV4EventManager().fireEvents();
	}

	public ICDILineBreakpoint setLineBreakpoint(int type, UV4Locator location, ICDICondition condition,
			boolean deferred, boolean enabled) throws CDIException
	{
		// Reuses the line breakpoint already at this address if one exists; the returned object is
		// installed asynchronously and may not yet have an ID.
		UV4CDILineBreakpoint bp = getLineBreakpoint(location.getAddress());
		if (bp == null)
			bp = new UV4CDILineBreakpoint(0, getUV4Target(), location, condition, type, enabled);

		install(bp);
		return bp;
	}

	public ICDIAddressBreakpoint setAddressBreakpoint(int type, UV4Locator location, ICDICondition condition,
			boolean deferred, boolean enabled) throws CDIException
	{
		UV4CDIAddressBreakpoint bp = getAddressBreakpoint(location.getAddress());
		if (bp == null)
		{
			UV4CDITarget uv4Target = getUV4Target();
			// A deferred request forces enabled to true, e.g. enabled=false, deferred=true gives
			// enabled=true; this applies only when a new breakpoint is built.
			enabled |= deferred;
			bp = new UV4CDIAddressBreakpoint(0, uv4Target, location, condition, type, enabled, deferred);
		}
		install(bp);
		return bp;
	}

	public ICDIWatchpoint setWatchpoint(int type, int watchType, String expression, BigInteger address,
			BigInteger range, ICDICondition condition, boolean enabled) throws CDIException
	{
		UV4CDIWatchpoint wp = getWatchpoint(address, watchType);
		if (wp == null)
			wp = new UV4CDIWatchpoint(0, getUV4Target(), expression, watchType, address, range, condition, enabled);
		else
		{
			// An existing watchpoint at the same address and type keeps its expression; only range
			// and condition are replaced.
			wp.setRange(range);
			wp.setCondition(condition);
		}

		install(wp);
		// The watchpoint is installed asynchronously; the object is returned at once.
		return wp;
	}

	/**
	 * Mirrors a breakpoint reported by UV into the Eclipse breakpoint manager and stores it in the
	 * table; does nothing when the target is inactive or the breakpoint is already registered
	 * under its ID.
	 */
	private void createCBreakpoint(UV4CDIBreakpoint bp)
	{
		if (bp == null || !isTargetActive())
			return;

		UV4EventManager eventManager = getUV4EventManager();

		long id = bp.getID();
		// A breakpoint known and registered already has a platform twin, so only a changed event
		// is sent.
		if (getBreakpoint(id) != null && bp.isRegistered())
		{
			eventManager.addEvent(new UV4CDIChangedEvent(bp));
			eventManager.fireEvents();
			return;
		}

		try
		{
			int ignoreCount = bp.getCondition().getIgnoreCount();
			boolean enabled = bp.isEnabled();
			if (bp instanceof UV4CDILineBreakpoint)
			{
				UV4CDILineBreakpoint lbp = (UV4CDILineBreakpoint) bp;
				String file = lbp.getLocator().getFile();
				int lineNumber = lbp.getLocator().getLineNumber();
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				Object fileForLocation = root.getFileForLocation(new org.eclipse.core.runtime.Path(file));
				// Paths outside the workspace are attached to the session project, or to the
				// workspace root when there is no project.
				if (fileForLocation == null)
				{
					fileForLocation = getUV4Session().getProject();
					if (fileForLocation == null)
						fileForLocation = root;
				}

				addBreakpoint(bp);
				ICLineBreakpoint cBP = CDIDebugModel.lineBreakpointExists(file, (IResource) fileForLocation,
						lineNumber);
				// A platform breakpoint already on this file and line is reused: the CDI
				// breakpoint is marked registered and a created event is queued but not fired
				// here.
				if (cBP != null)
				{
					eventManager.addEvent(new UV4CDICreatedEvent(bp));
					bp.setRegistered(true);
					return;
				}

				cBP = CDIDebugModel.createLineBreakpoint(file, (IResource) fileForLocation, 0, lineNumber, enabled,
						ignoreCount, "", true);
			}
			else if (bp instanceof UV4CDIAddressBreakpoint)
			{
				UV4CDIAddressBreakpoint abp = (UV4CDIAddressBreakpoint) bp;
				BigInteger address = abp.getLocator().getAddress();
				UV4CDIBreakpoint known = getBreakpoint(address);
				// Skips creation when a registered breakpoint of any type already sits at this
				// address.
				if (known != null && known.isRegistered())
					return;

				addBreakpoint(bp);
				String module = "";
				IResource resource = getUV4Session().getProject();
				String sourceHandle = "";
				// The platform address breakpoint is built from the 64-bit value via Addr32.
				IAddress iAddress = new Addr32(address.longValue());

				CDIDebugModel.createAddressBreakpoint(module, sourceHandle, resource, 0, -1, iAddress, enabled,
						ignoreCount, "", true);
			}
			else if (bp instanceof UV4CDIWatchpoint)
			{
				UV4CDIWatchpoint wp = (UV4CDIWatchpoint) bp;
				BigInteger address = wp.getAddress();
				int watchType = wp.getWatchType();
				UV4CDIBreakpoint known = getWatchpoint(address, watchType);
				if (known != null && known.isRegistered())
					return;

				addBreakpoint(bp);

				IResource resource = getUV4Session().getProject();
				String sourceHandle = "";

				boolean writeAccess = wp.isWriteType();
				boolean readAccess = wp.isReadType();
				String expression = wp.getWatchExpression();
				String memorySpace = wp.getMemorySpace();
				BigInteger range = wp.getRange();
				CDIDebugModel.createWatchpoint(sourceHandle, resource, writeAccess, readAccess, expression,
						memorySpace, range, enabled, ignoreCount, "", true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void breakpointChangedInUV(String event)
	{
		// Reports are dropped when the target is inactive or while any install, reinstall or
		// change is counted in fInstalling.
		if (!isTargetActive())
			return;

		if (isInstalling())
			return;

		// Expects space-separated tokens: index 1 is the change type, index 2 the breakpoint type;
		// these are read before the guarded parse, so fewer than three tokens throws here.
		String[] strings = event.split("\\ ");
		String changetype = strings[1];
		String bptype = strings[2];
		if (bptype.equalsIgnoreCase("complex"))
			return;

		UV4CDIBreakpoint bp = createUV4CDIBreakpoint(event, false);

		if (changetype.equals("created"))
			createCBreakpoint(bp);
		else if (changetype.equals("deleted"))
			deleteBreakpoint(bp);
		else
		{
			// Other change types, such as enabled or disabled, queue a changed event; the event is
			// not fired by this method.
			if (bp != null)
				getUV4EventManager().addEvent(new UV4CDIChangedEvent(bp));
		}
	}

	/**
	 * Handles a deletion reported by UV: drops the table entry, queues a destroyed event and
	 * deletes the matching platform breakpoint if this one was registered there.
	 */
	private void deleteBreakpoint(UV4CDIBreakpoint bp)
	{
		if (bp == null)
			return;

		synchronized (lock)
		{
			fBreakPoints.remove(bp.getID());
		}

		getUV4EventManager().addEvent(new UV4CDIDestroyedEvent(bp));
		if (bp.isRegistered())
		{
			ICBreakpoint cBP = getCBreakpoint(bp);
			if (cBP != null)
			{
				try
				{
					cBP.delete();
				}
				catch (CoreException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes breakpoints requested by the debugger; bp.remove() is called only for entries still
	 * in the table, but a destroyed event is queued for every managed breakpoint, and all events
	 * are fired once at the end.
	 */
	public void deleteBreakpoints(ICDIBreakpoint[] breakpoints) throws CDIException
	{
		if (breakpoints == null || breakpoints.length == 0)
			return;

		UV4EventManager eventManager = getUV4EventManager();
		for (int i = 0; i < breakpoints.length; ++i)
		{
			UV4CDIBreakpoint bp = getBreakpoint(breakpoints[i]);
			if (bp == null)
				continue;

			long id = bp.getID();

			synchronized (lock)
			{
				if (fBreakPoints.containsKey(id))
				{
					fBreakPoints.remove(id);
					bp.remove();
				}
				eventManager.addEvent(new UV4CDIDestroyedEvent(bp));
			}
		}
		eventManager.fireEvents();
	}

	/**
	 * Collects enumerated breakpoints that have no platform twin and are not mid-install, then
	 * starts creating platform breakpoints for them one at a time.
	 */
	public void installEnumeratedBreakpoints()
	{
		synchronized (lock)
		{
			fBreakPointsToInstall.clear();
			for (UV4CDIBreakpoint bp : fBreakPoints.values())
			{
				if (bp.isRegistered())
					continue;

				if (bp.isInstalling())
					continue;

				fBreakPointsToInstall.add(bp);
			}
		}

		installNextDeferredBreakpoint();
	}

	private void installNextDeferredBreakpoint()
	{
		// Checked without the lock as a quick exit; the runnable checks again under the lock
		// because the list may be emptied before it runs.
		if (fBreakPointsToInstall.isEmpty())
			return;

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				UV4CDIBreakpoint bp;
				synchronized (lock)
				{
					if (fBreakPointsToInstall.isEmpty())
						return;

					// Each runnable takes only the head entry, so one call creates at most one
					// platform breakpoint.
					bp = fBreakPointsToInstall.remove(0);
				}
				createCBreakpoint(bp);
			}
		};

		DebugPlugin.getDefault().asyncExec(runnable);
	}

	/**
	 * Asks the UV wrapper for its breakpoint list, parses each entry as a deferred breakpoint and
	 * stores it; the enumeration is cleared afterwards. Platform breakpoints are made later by
	 * installEnumeratedBreakpoints.
	 */
	public void enumerateBreakpoints()
	{
		UV4CDITarget target = getUV4Target();
		UVSCWrapper wrapper = target.getUVSCWrapper();
		int total = wrapper.EnumerateBreakpoints();

		for (int i = 0; i < total; ++i)
		{
			String data = wrapper.GetEnumeratedBreakpoint(i);
			// Empty entries are skipped; a null from parsing is ignored by addBreakpoint.
			if (data.isEmpty())
				continue;

			UV4CDIBreakpoint bp = createUV4CDIBreakpoint(data, true);
			addBreakpoint(bp);
		}

		wrapper.ClearBreakpointEnumeration();
	}

	/**
	 * Parses a space-separated report with tokens 1 to 6 as change type, breakpoint type, hex ID,
	 * hex address, hit count and enabled flag. For example tokens created, exec, 1A, 8000, 0, 1
	 * give ID 26, address 32768, count 0 and enabled true. Any parse error, including too few
	 * tokens, returns null.
	 */
	private UV4CDIBreakpoint createUV4CDIBreakpoint(String data, boolean deferred)
	{
		UV4CDIBreakpoint bp = null;
		try
		{
			String[] strings = data.split("\\ ");
			String changetype = strings[1];

			long id = Long.parseLong(strings[3], 16);
			String bptype = strings[2];
			if (bptype.equalsIgnoreCase("complex"))
				return null;

			long nAdr = Long.parseLong(strings[4], 16);
			BigInteger address = BigInteger.valueOf(nAdr);
			int count = Integer.parseInt(strings[5]);

			boolean enabled = (Integer.parseInt(strings[6]) != 0);
			// The change types enabled and disabled override the flag in token 6.
			if (changetype.equals("enabled"))
				enabled = true;
			else if (changetype.equals("disabled"))
				enabled = false;

			bp = getBreakpoint(id);
			// For a deletion, the known breakpoint (or null if none) is returned unchanged.
			if (changetype.equals("deleted"))
				return bp;

			if (bp != null)
			{
				// A known breakpoint is updated in place from the report instead of creating a new
				// object.
				bp.changedInUV(enabled, count);
				return bp;
			}

			if (changetype.equals("created"))
			{
				// Type exec becomes a line or address breakpoint; every other non-complex type
				// becomes a watchpoint.
				if (bptype.equals("exec"))
					bp = createUV4CDILineBreakpoint(id, address, count, enabled, deferred);
				else
					bp = createUV4CDIWatchpoint(id, bptype, address, count, enabled);
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return bp;
	}

	private UV4CDIWatchpoint createUV4CDIWatchpoint(long id, String bptype, BigInteger address, int count,
			boolean enabled)
	{
		// Converts the hit count to an ignore count: count 3 gives 2, counts 0 and 1 give 0.
		int ignoreCount = count > 0 ? count - 1 : 0;
		UV4CDITarget target = getUV4Target();
		UV4Condition condition = new UV4Condition(ignoreCount, null, null);
		UV4Locator locator = (UV4Locator) target.createAddressLocation(address);
		String expression = locator.getAddressAsString();
		BigInteger range = BigInteger.ONE;
		int watchType = 0;
		// Read gives READ, write gives WRITE, and any other type watches both.
		if (bptype.equals("read"))
			watchType = ICDIWatchpoint.READ;
		else if (bptype.equals("write"))
			watchType = ICDIWatchpoint.WRITE;
		else
			watchType = ICDIWatchpoint.READ | ICDIWatchpoint.WRITE;

		return new UV4CDIWatchpoint(id, getUV4Target(), expression, watchType, address, range,
				condition, enabled);
	}

	private UV4CDIBreakpoint createUV4CDILineBreakpoint(long id, BigInteger address, int count, boolean enabled,
			boolean deferred)
	{
		if (!isTargetActive())
			return null;
		UV4CDIBreakpoint bp = getBreakpoint(id);
		if (bp != null)
		{
			bp.changedInUV(enabled, count);
			return bp;
		}
		int ignoreCount = count > 0 ? count - 1 : 0;
		UV4CDITarget target = getUV4Target();
		UV4Condition condition = new UV4Condition(ignoreCount, null, null);
		UV4Locator locator = (UV4Locator) target.createAddressLocation(address);
		int lineNumber = locator.getLineNumber();
		String file = locator.getFile();
		boolean lineBreakpoint = false;
		if (file != null && !file.isEmpty())
		{
			UV4Locator lineLocator = (UV4Locator) target.createLineLocation(file, lineNumber);
			if (lineLocator != null)
				lineBreakpoint = lineLocator.getAddress().equals(address);
		}

		try
		{
			if (lineBreakpoint)
			{
				bp = new UV4CDILineBreakpoint(id, target, locator, condition, ICDIBreakpoint.REGULAR, enabled);
				return bp;
			}
			// Before creating an address breakpoint, any breakpoint already at this address is
			// returned instead.
			bp = getBreakpoint(address);
			if (bp != null)
				return bp;

			bp = new UV4CDIAddressBreakpoint(id, target, locator, condition, ICDIBreakpoint.REGULAR, enabled, deferred);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return bp;
	}
}
