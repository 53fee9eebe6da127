/*
 * Turns event strings from uVision into target state changes and CDI events for registered
 * listeners. UVSC callbacks only enqueue strings, and a system Job takes them one at a time on its
 * own thread and passes each to handleUV4Event. That method updates the UV4CDITarget and then
 * flushes the events gathered through addEvent to every listener. shutDown sends a final destroyed
 * event directly, drops all listeners and ends the dispatch loop with a sentinel string.
 */
package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.cdi.events.UV4CDIDestroyedEvent;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.uvsc.IUVSCEventListener;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDIEventManager;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEvent;
import org.eclipse.cdt.debug.core.cdi.event.ICDIEventListener;
import org.eclipse.cdt.debug.core.cdi.event.ICDIResumedEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;

@SuppressWarnings("restriction")
public class UV4EventManager extends UV4SessionObject implements ICDIEventManager, IUVSCEventListener
{
	private static final ICDIEvent[] noEvents = new ICDIEvent[0];
	/**
	 * ListenerList.getListeners returns an array copy, so fireEvents can remove a failing listener
	 * without disturbing its own loop.
	 */
	private ListenerList fEventListeners = new ListenerList();

	private EventDispatchJob fEventDispatch;
	private BlockingQueue<String> fEventQueue = new LinkedBlockingQueue<String>();
	private static final String SHUTDOWN_REQ = "SHUTDOWN";

	/**
	 * Guarded by its own monitor because addEvent and the flush in fireEvents can run on different
	 * threads.
	 */
	private ArrayList<ICDIEvent> fEventsToFire = new ArrayList<ICDIEvent>();

	public UV4EventManager(UV4Session session)
	{
		super(session);
		// Registers with the target's UVSC callback and starts the dispatch job at once, so the
		// session's target must already exist when this constructor runs.
		session.getUV4Target().getUVSCCallback().addEventListener(this);
		fEventDispatch = new EventDispatchJob();
		fEventDispatch.schedule();
	}

	@Override
	public void addEventListener(ICDIEventListener listener)
	{
		fEventListeners.add(listener);
	}

	@Override
	public void removeEventListener(ICDIEventListener listener)
	{
		fEventListeners.remove(listener);
	}

	private void removeEventListeners()
	{
		fEventListeners.clear();
	}

	private void fireEvents(ICDIEvent[] events)
	{
		for (Object obj : fEventListeners.getListeners())
		{
			ICDIEventListener listener = (ICDIEventListener)obj;
			try
			{
				listener.handleDebugEvents(events);
			}
			catch (Exception e)
			{ // If any listener throws an exception just remove the listener
				// A listener that throws is dropped for the rest of the session, and the remaining
				// listeners still receive the same batch.
				removeEventListener(listener);
			}
		}
	}

	public void fireEvents()
	{
		ICDIEvent[] events = noEvents;
		synchronized (fEventsToFire)
		{
			if (fEventsToFire.size() > 0)
			{
				// Copies and clears under the lock, then delivers outside it, so listeners can
				// call addEvent without blocking on this monitor.
				events = fEventsToFire.toArray(noEvents);
				fEventsToFire.clear();
			}
		}
		if (events.length > 0)
			fireEvents(events);
	}

	public void addEvent(ICDIEvent event)
	{
		synchronized (fEventsToFire)
		{
			fEventsToFire.add(event);
		}
	}

	///////////////////////////////////////////////////////////
	// IUVSCEventListener Implementation
	//////////////////////////////////////////////////////////

	@Override
	public void handleUVSCEvent(String event)
	{
		try
		{
			// The queue is unbounded, so put returns right away unless the thread is interrupted,
			// and an interrupt ends the whole session.
			fEventQueue.put(event);
		}
		catch (InterruptedException e)
		{
			try
			{
				getSession().terminate();
			}
			catch (CDIException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	class EventDispatchJob extends Job
	{
		public EventDispatchJob()
		{
			super("UV4 Event Dispatch");
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor)
		{
			try
			{
				// Termination is checked only after take returns, so a terminated target is
				// noticed on the next event or on the shutdown sentinel.
				while (!isTerminated())
				{
					String event = fEventQueue.take();
					// Compared by reference, so only the constant put by shutDown stops the loop,
					// not an equal string coming from uVision.
					if (event == UV4EventManager.SHUTDOWN_REQ)
						break; // This is how a shutdown is done for session
					handleUV4Event(event);
				}
			}
			catch (InterruptedException e)
			{ // Terminate the session....
				try
				{
					getSession().terminate();
				}
				catch (CDIException e1)
				{
					e1.printStackTrace();
				}
			}
			return Status.OK_STATUS; // Job is now done
		}
	}

	@Override
	public void shutDown()
	{
		fireEvents(new ICDIEvent[] {new UV4CDIDestroyedEvent()});
		// No more notifications past this point
		removeEventListeners();
		try
		{
			// Pending events are discarded first so the sentinel is taken next and no more events
			// are handled after the destroyed event.
			fEventQueue.clear();
			fEventQueue.put(UV4EventManager.SHUTDOWN_REQ);
		}
		catch (InterruptedException e)
		{ // Doesn't matter we'll be shutting down anyway
		}
	}

	/**
	 * Handles an event string received from uVision
	 */
	public void handleUV4Event(String event)
	{
		UV4CDITarget target = getUV4Session().getUV4Target();
		// The previous stepping flag is read and then cleared, so only a resume that was a step
		// leaves it set for the next suspend.
		boolean stepping = target.isStepping();
		target.setStepping(false);

		if (event.startsWith("resumed"))
		{
			// A resume arriving while the target is not suspended is dropped, which also skips the
			// fireEvents flush at the end.
			if (!target.isSuspended())
				return;
			target.setSuspended(false);
			if (event.contains("step"))
			{
				target.setStepping(true);
				if (event.endsWith("over"))
					target.resumed(ICDIResumedEvent.STEP_OVER);
				else if (event.endsWith("out"))
					target.resumed(ICDIResumedEvent.STEP_RETURN);
				else
					target.resumed(ICDIResumedEvent.STEP_INTO);
			}
			else
				target.resumed(ICDIResumedEvent.CONTINUE);
		}
		else if (event.startsWith("suspended"))
		{
			target.setSuspended(true);
			// The event is split on single spaces, with the second token as the mode and the sixth
			// as a hexadecimal breakpoint id; for example a sixth token of 1A gives id 26 and
			// reports a breakpoint hit.
			String[] strings = event.split("\\ ");
			String mode = strings[1];
			long bpId = Long.parseLong(strings[5], 16);
			// A nonzero breakpoint id wins over a pending step, and a step end wins over the
			// UNDEFINED and client request cases.
			if (bpId != 0) {
				target.suspended(DebugEvent.BREAKPOINT, mode, bpId);
			} else if (stepping) {
				target.suspended(DebugEvent.STEP_END, mode);
			} else if (mode.equals("UNDEFINED"))
			{ // UVSC gives UNDEFINED when it isn't ready
				target.suspended(DebugEvent.UNSPECIFIED, mode);
			} else
				target.suspended(DebugEvent.CLIENT_REQUEST, mode);
		}
		else if (event.equals("reset"))
		{
			target.setSuspended(true);
			target.restarted();
		}
		else if (event.equals("terminated") || event.equals("disconnected"))
		{
			target.terminated();
		}
		else if (event.equals("connected"))
		{
			target.connected();
		}
		else if (event.equals("started"))
		{
			// Ignored
		}
		else if (event.equals("stopped"))
		{
			target.stopped();
		}
		else if (event.startsWith("breakpoint"))
		{ // BP changed in UV
			breakpointChangedInUV(event);
		}
		else if (event.startsWith("shown"))
		{
			target.setVisible(true);
		}
		else if (event.startsWith("hidden"))
		{
			target.setVisible(false);
		}

		// Delivers whatever was queued through addEvent, as one batch, after the target state
		// above has been updated.
		fireEvents();
	}

	private void breakpointChangedInUV(String event)
	{
		getUV4Session().getUV4BreakpointManager().breakpointChangedInUV(event);
	}

	/**
	 * Whether the target is terminated
	 */
	public boolean isTerminated()
	{
		return getUV4Session().getUV4Target().isTerminated();
	}

}
