/*
 * Runs a flash download through a UVSC wrapper and presents it to the Eclipse debug framework as a
 * debug target with no threads that cannot be suspended. The constructor sets up the wrapper on a
 * port and installs a callback whose string events are put on a blocking queue. A system Job takes
 * them off the queue and passes them to the registered UV4 listeners, including this target, whose
 * handler drives connection, visibility and teardown. terminate() only works once connected, so
 * connect() comes before flashDownload(), which runs the download on its own thread. terminated()
 * clears the state, notifies the GUI proxy, stops the dispatcher and schedules release of the
 * native objects.
 */
package com.garroria.uv4.core.flash;

import com.garroria.uv4.core.IUV4EventListener;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.core.IUV4guiProxy;
import com.garroria.uv4.uvsc.IUVSCCommandOutputListener;
import com.garroria.uv4.uvsc.IUVSCConsoleProxy;
import com.garroria.uv4.uvsc.IUVSCEventListener;
import com.garroria.uv4.uvsc.IUVSCOutputConsoleListener;
import com.garroria.uv4.uvsc.IUVSCSerialListener;
import com.garroria.uv4.uvsc.UVSCJavaCallback;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

public class UV4FlashTarget extends DebugElement implements IDebugTarget, IUV4Target, IUV4EventListener, IUVSCEventListener {
	
	public static final String ID_UV4_DEBUG_MODEL= "com.garroria.uv4.debugModel";
	/**
	 * Shared empty array returned by getThreads(), since this target never reports threads.
	 */
	private static final IThread[] NO_THREADS= new IThread[0];
    
    private UVSCWrapper fUVSCWrapper = null;
    public UVSCWrapper getUVSCWrapper() { return fUVSCWrapper;}
    private UVSCJavaCallback fVSCWrapperCallback = null;

	ILaunch fLaunch;
	
	private IUV4guiProxy fGUIProxy;
	private IProcess fProcess;	
	private int fPort;
	
	private boolean fTerminated = false;
	/**
	 * Set once terminate() has sent a disconnect request, which stops terminate() and terminated()
	 * from sending a second one.
	 */
	private boolean fTerminationRequested = false;
	private boolean fConnected = false;
	private boolean fFlashing = false;
	private boolean fCompleted = false;
	private boolean fVisible = false;
	private String fLastError = "";
	
	/** the queue of events to be dispatched */
	private BlockingQueue<String> fEventQueue = new LinkedBlockingQueue<String>();	
	/**
	 * Sentinel that ends the dispatch loop; the loop compares by identity, so only this exact
	 * instance stops it and an equal string arriving as an event would be dispatched normally.
	 */
	private static final String SHUTDOWN_REQ = "SHUTDOWN";
	private EventDispatchJob fEventDispatch;
		
	private ListenerList fEventListeners = new ListenerList();
	
	public void addEventListener(IUV4EventListener listener) {
		fEventListeners.add(listener);
	}

	public void removeEventListener(IUV4EventListener listener){
		fEventListeners.remove(listener);
	}
	
	public UV4FlashTarget(IUV4guiProxy guiProxy, IProcess process, int port) throws CoreException {
		super(null);
		fGUIProxy = guiProxy; 
		fProcess  = process;
		fLaunch   = fGUIProxy.getLaunch();
		fPort     = port;		
		
		// Registering itself first means events from the dispatcher, such as "connected" or
		// "terminated", update this target's own state.
		addEventListener(this);				
		
		fUVSCWrapper = new UVSCWrapper();		
		fUVSCWrapper.Init();				
		fUVSCWrapper.SetPortNumber(fPort);
				
		fVSCWrapperCallback = new UVSCJavaCallback(); 
		fUVSCWrapper.SetCallback(fVSCWrapperCallback);
		// Callback events reach handleUVSCEvent, which queues them for the dispatch job scheduled
		// just below.
		fVSCWrapperCallback.addEventListener(this);
		
		fEventDispatch = new EventDispatchJob();
		fEventDispatch.schedule();
		
		fGUIProxy.targetCreated(this);
		
	}	
	
	@Override
	public synchronized void addCommandOutputListener(IUVSCCommandOutputListener listener) {
	}
	
	@Override
	public synchronized void removeCommandOutputListener(IUVSCCommandOutputListener listener) {
	}
	
	@Override
	public void setConsoleProxy(IUVSCConsoleProxy proxy) {
		if  (fVSCWrapperCallback != null) {
			fVSCWrapperCallback.setConsoleProxy(proxy);
		}
	}
	
	@Override
	public synchronized void addOutputConsoleListener(IUVSCOutputConsoleListener listener) {
		if  (fVSCWrapperCallback != null) {
			fVSCWrapperCallback.addOutputConsoleListener(listener);
		}
	}
	
	@Override
	public synchronized void removeOutputConsoleListener(IUVSCOutputConsoleListener listener) {
		if  (fVSCWrapperCallback != null) {
			fVSCWrapperCallback.removeOutputConsoleListener(listener);
		}
	}
	
	@Override
	public synchronized void addSerialListener(IUVSCSerialListener listener) {
	}
	
	@Override
	public synchronized void removeSerialListener(IUVSCSerialListener listener) {
	}
	
	
	public String getLastError() {	   
		return fLastError;
	}
	
	/**
	 * Refreshes fLastError from the wrapper and turns CRLF into LF; once cleanup has released the
	 * wrapper it leaves an empty string.
	 */
	private String GetLastUV4Error() {	   
		fLastError = "";
		if (fUVSCWrapper != null) {
			fLastError = fUVSCWrapper.GetLastUV4Error().replace("\r\n", "\n");
		}		
		return fLastError;
	}
	
	public synchronized boolean isFlashing() {
		return fFlashing;
	}
	
	public synchronized boolean isCompleted() {
		return fCompleted;
	}
	
	/**
	 * A wrapper status of 0 means success; on failure or exception the target tears itself down
	 * through terminated(), so a failed instance cannot be connected again.
	 */
	public boolean connect() {	 
		
		try  
		{
			int status = fUVSCWrapper.Connect();
			if (status == 0) {  // connect was successfull
				fConnected = true;	
			}
			else {  // connection failed
				GetLastUV4Error();
				String msg = "Cannot connect to µVision executable\n";
				msg += fLastError;
				fVSCWrapperCallback.outputToStdErr(msg);
				terminated();
				return false;
			}
		} 
		catch (Exception e) { 
			
			fLastError = "Exception caught: " + e.getMessage(); 
			terminated();
			return false;
		}
		
		return true;
	}

	public void flashDownload()  {	
		// The flag is set and the STATE event fired before the work starts, so listeners see the
		// change at once while the blocking download runs on a separate thread.
		fFlashing = true;
		fireChangeEvent(DebugEvent.STATE);	 
		
		Runnable flashRunnable = new Runnable() {
			public void run() {				
				doFlashDownload();
			}
		};
		new Thread(flashRunnable, "UV4 flash download").start();	
		
	}
		
	private void doFlashDownload() {	
		
		try {		
			fVSCWrapperCallback.outputToStdOut("Flash download...\n");
			int status = fUVSCWrapper.FlashDownload();			
			if (status != 0) { 
				GetLastUV4Error();
				String msg = "Flash downdload failed:\n" + fLastError + "\n";
				fVSCWrapperCallback.outputToStdErr(msg);
				fVSCWrapperCallback.outputToStdErr("Flash downdload failed:\n");
				// terminate() only asks the wrapper to disconnect; full teardown in terminated()
				// follows when a "terminated" or "disconnected" event is handled.
				terminate(); // flash task failed
			}	
			else {
				fVSCWrapperCallback.outputToStdOut("Flash downdload completed\n");
				completed();	
			}
		}
		catch (Exception e) {
			// An exception skips the disconnect request and goes straight to teardown.
			fLastError = "Exception caught: " + e.getMessage();	
			terminated();		
		}		
	}
	
	private synchronized void completed() {
		// Set before terminate() so that the STATE event fired there already reports completion.
		fCompleted = true;
		terminate();
	}	
	
	/**
	 * Reached from the dispatcher when a "connected" event arrives; it fires the debug creation
	 * event.
	 */
	private void connected() throws CoreException {
		fConnected = true;
		fireCreationEvent();
	}
	
	public void show(boolean bShow) {
		// The wrapper is called only when the requested state differs from the cached flag;
		// "shown" and "hidden" events keep that flag in step.
		if (isConnected() && bShow != fVisible) {
			fVisible = bShow;
			if (fVisible) { 
				fUVSCWrapper.Show();
			}
			else {
				fUVSCWrapper.Hide();
			}
		}
	}
	
	public boolean isVisible() {
		return fVisible;
	}
		
	IUV4guiProxy   GetGUIProxy() { return fGUIProxy; }

	public synchronized boolean isTerminated() {
		return fTerminated;
	}
	public boolean isTerminationRequested() {
		return fTerminationRequested;
	}
	
	public boolean isConnected() {
		return fConnected;
	}

	public void disconnect()  {	
		terminate();
	}	
	
	
	public boolean isDisconnected() {
		 return !fConnected;
	}

	
	public synchronized void terminate() {
		
		// The guard turns repeated calls into no-ops and does nothing before a connection or after
		// teardown.
		if (isConnected() && !isTerminated() && !isTerminationRequested() ) {
			fTerminationRequested = true;		
			fUVSCWrapper.Disconnect(true, true);			
			fireChangeEvent(DebugEvent.STATE);
		}
	}
	
	/**
	 * Waits about one second before deleting the callback and the wrapper; an interrupt only
	 * shortens the wait. Both fields end up null, so GetLastUV4Error then yields an empty string.
	 */
	private Runnable getCleanupRunnable()  { 
		   return new Runnable()
		   { 	    	
		       public void run() 
		       { 	    	   	
		    	  try  {
		    	  	Thread.sleep(1000); 
		    	  }
		    	  catch (InterruptedException ex) {
		    	  }	
		    	  fUVSCWrapper.DelCallback();         
		    	  fVSCWrapperCallback.delete();
		    	  fVSCWrapperCallback = null;				
		    	  fUVSCWrapper.delete();
				  fUVSCWrapper = null;
		       }
		    };
	}
	
	public void dispose() { 
		    
	    new Thread(getCleanupRunnable(), "UV4 core - cleanup").start();
	}
	
	public synchronized void terminated() {
		// The early return lets the several failure paths all call this without repeating
		// teardown.
		if (fTerminated) {
			return;
		}

		// Disconnects only if terminate() has not already sent a request.
		if (!isTerminationRequested() && isConnected() ) {	
			fUVSCWrapper.Disconnect(true, false);
		}
				
		fTerminated = true;
		fFlashing = false;
		fConnected = false;
		fVisible = false;
		
		if (fGUIProxy != null) {
			fGUIProxy.targetTerminated();
		}
		// Clearing the proxy keeps targetTerminated from being sent again.
		fGUIProxy = null;	

		fVSCWrapperCallback.removeEventListener(this);
		fVSCWrapperCallback.setConsoleProxy(null);
		
		try {
			// Wakes the dispatcher if it is blocked in take(); the loop also stops on its
			// isTerminated() check when this runs on the dispatcher's own thread.
			fEventQueue.put(SHUTDOWN_REQ);
		} catch (InterruptedException e) {
			
		}
		
		fireTerminateEvent();
		removeEventListener(this);
		
		// Starts the delayed cleanup thread that releases the callback and wrapper.
		dispose();
	}
	
	@Override
	public void handleUVSCEvent(String event) {				
		try {
			// Runs on the callback's thread; queuing hands events to the dispatch job, so
			// listeners never run on the callback's thread.
			fEventQueue.put(event);
		} catch (InterruptedException e) {
			terminated();
		}		
	}
	
	
	class EventDispatchJob extends Job {
		
		public EventDispatchJob() {
			super("UV4 Event Dispatch");
			setSystem(true);
		}
		
		protected IStatus run(IProgressMonitor monitor) {
			
			try {
				
				// When handling an event calls terminated(), the loop ends here on the next check
				// and the sentinel stays in the queue.
				while(!UV4FlashTarget.this.isTerminated()) {
					String event = fEventQueue.take();
					if (event == SHUTDOWN_REQ) {
						break;
					}
					else {
						fireUV4DebugEvent(event);					
					}
				}
			} catch (InterruptedException e) {
				terminated();
			}
		
			return Status.OK_STATUS;
		}
	}
	
	public void fireUV4DebugEvent(String event) {
		// getListeners() returns a snapshot array, so removing a listener inside the loop is
		// allowed; any listener that throws is dropped and skipped for later events.
		for (Object obj : fEventListeners.getListeners()) {
			IUV4EventListener listener = (IUV4EventListener) obj;
			try {
				listener.handleUV4Event(event);
			}
			catch(Exception e) {
				removeEventListener(listener);
			}
		}	
	}


	@Override
	public void handleUV4Event(String event) {
		
		try {
			// Terminal and connect events must match exactly, while "shown" and "hidden" are
			// matched by prefix, so any text after them is ignored.
			if      ( event.equals("terminated") || event.equals("disconnected") ) {
				terminated();
			}
			else if ( event.equals("connected") ) {
				connected();
			}
			else if ( event.startsWith("shown") ) { 
				fVisible = true;
			}
			else if ( event.startsWith("hidden") ) { 
				fVisible = false;
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean isActive() {		
		return false;
	}
	@Override
	public void sendCommand(String command) throws Exception {	
		
	}
	@Override
	public String getName() throws DebugException { return "uVision flash download"; }

	@Override
	public IProcess getProcess() { return fProcess; }
			
	@Override
	public IThread[] getThreads() throws DebugException { return NO_THREADS; }				
	
	@Override
	public boolean hasThreads() throws DebugException { return false; }
	
	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) { return false; }
	
	@Override
	public IDebugTarget getDebugTarget() { return this; }
	
	@Override
	public ILaunch getLaunch() { return fLaunch; }
	
	@Override
	public String getModelIdentifier() { return ID_UV4_DEBUG_MODEL; }
	
	/**
	 * Always true; terminate() itself ignores the request unless the target is connected and not
	 * yet terminated.
	 */
	@Override
	public boolean canTerminate() { return true; }
	
	@Override
	public boolean canResume() { return false; }
	
	@Override
	public boolean canSuspend() { return false;	}
	
	@Override
	public boolean isSuspended() { return false; }
	
	@Override
	public void resume() throws DebugException {	} 
	
	@Override
	public void suspend() throws DebugException { }
		
	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {} 
	
	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {	}
	
	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {	}
	
	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {	return null; } 
	
	@Override
	public boolean supportsStorageRetrieval() {	return false; }

	/**
	 * disconnect() simply calls terminate(), so disconnecting follows the same guarded path.
	 */
	@Override
	public boolean canDisconnect() {
		return true;
	}	

}
