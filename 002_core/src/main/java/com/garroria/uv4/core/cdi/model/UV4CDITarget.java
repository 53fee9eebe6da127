/*
 * Bridges a CDI debug model to a debugger reached through a UVSCWrapper on a given port, and holds
 * all the per-session state that the session's managers read. A session moves through construction
 * (wrapper and callback set up), connect, then startDebug, whose started step enumerates
 * registers, menus, globals, tasks and breakpoints. Run, stop, step, run-to and reset calls pass
 * through sendRequest, which maps a request string to a wrapper call and turns a nonzero status
 * into a CDIException. Suspension and restart call update, which re-reads the task list into
 * threads and refreshes registers, expressions, globals and memory, queuing events on the session
 * event manager. terminated resets every flag and tears down listeners, then dispose schedules
 * release of the wrapper objects on a separate thread.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.IUV4SessionListener;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.core.IUV4guiProxy;
import com.garroria.uv4.core.UV4CorePlugIn;
import com.garroria.uv4.core.cdi.UV4Add32Factory;
import com.garroria.uv4.core.cdi.UV4BreakpointManager;
import com.garroria.uv4.core.cdi.UV4Condition;
import com.garroria.uv4.core.cdi.UV4EventManager;
import com.garroria.uv4.core.cdi.UV4Locator;
import com.garroria.uv4.core.cdi.UV4Session;
import com.garroria.uv4.core.cdi.UV4SessionObject;
import com.garroria.uv4.core.cdi.UV4VariableManager;
import com.garroria.uv4.core.cdi.disassembly.UV4DisassemblyManager;
import com.garroria.uv4.core.cdi.events.UV4CDIChangedEvent;
import com.garroria.uv4.core.cdi.events.UV4CDICreatedEvent;
import com.garroria.uv4.core.cdi.events.UV4CDIDestroyedEvent;
import com.garroria.uv4.core.cdi.events.UV4CDIRestartedEvent;
import com.garroria.uv4.core.cdi.events.UV4CDIResumedEvent;
import com.garroria.uv4.core.cdi.events.UV4CDISuspendedEvent;
import com.garroria.uv4.uvsc.IUVSCCommandOutputListener;
import com.garroria.uv4.uvsc.IUVSCConsoleProxy;
import com.garroria.uv4.uvsc.IUVSCOutputConsoleListener;
import com.garroria.uv4.uvsc.IUVSCSerialListener;
import com.garroria.uv4.uvsc.UVSCJavaCallback;
import com.garroria.uv4.uvsc.wrapper.UV4_TASK_State;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.IAddressFactory;
import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDIAddressLocation;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.ICDIFunctionLocation;
import org.eclipse.cdt.debug.core.cdi.ICDILineLocation;
import org.eclipse.cdt.debug.core.cdi.ICDILocation;
import org.eclipse.cdt.debug.core.cdi.event.ICDIResumedEvent;
import org.eclipse.cdt.debug.core.cdi.model.ICDIAddressBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIAddressFactoryManagement;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIBreakpointManagement2;
import org.eclipse.cdt.debug.core.cdi.model.ICDIDisposable;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExceptionpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExecuteStepReturn;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExpression;
import org.eclipse.cdt.debug.core.cdi.model.ICDIFunctionBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIGlobalVariable;
import org.eclipse.cdt.debug.core.cdi.model.ICDIGlobalVariableDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDIInstruction;
import org.eclipse.cdt.debug.core.cdi.model.ICDILineBreakpoint;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlock;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMixedInstruction;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRegister;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRegisterDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRegisterGroup;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRuntimeOptions;
import org.eclipse.cdt.debug.core.cdi.model.ICDISharedLibrary;
import org.eclipse.cdt.debug.core.cdi.model.ICDISignal;
import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget2;
import org.eclipse.cdt.debug.core.cdi.model.ICDITargetConfiguration;
import org.eclipse.cdt.debug.core.cdi.model.ICDIThread;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;
import org.eclipse.cdt.debug.core.cdi.model.ICDIWatchpoint;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * One instance per debug session. Most calls that reach the wrapper first check isActive, so they
 * do nothing or return null or empty results before startDebug succeeds and after terminate is
 * requested.
 */
public class UV4CDITarget extends UV4SessionObject implements IUV4Target, ICDITarget2, ICDIBreakpointManagement2,
		ICDIExecuteStepReturn, ICDIAddressFactoryManagement, ICDIDisposable
{
	/**
	 * Shared empty arrays, returned before registers are enumerated or when the target is not
	 * active, so callers get an empty array rather than null.
	 */
	private static final UV4CDIRegisterGroup[]  NO_REGISTER_GROUPS			= new UV4CDIRegisterGroup[0];
	private static final UV4CDIRegister[]       NO_REGISTERS				= new UV4CDIRegister[0];
	private static final ICDIMixedInstruction[] NO_MIXED_INSTRUCTIONS		= new ICDIMixedInstruction[0];
	private static final ICDIInstruction[] 		NO_INSTRUCTIONS				= new ICDIInstruction[0];

	private UV4CDITargetConfiguration				fConfiguration;
	/**
	 * Both wrapper objects are created in the constructor and set to null by the cleanup runnable,
	 * which is why the listener methods and queryLastUV4Error check for null.
	 */
	private UVSCWrapper								fUVSCWrapper				= null;
	private UVSCJavaCallback						fUVSCWrapperCallback		= null;
	/**
	 * Holds the text of the last failure, set either by queryLastUV4Error or by an exception
	 * handler, and read back through getLastError.
	 */
	private String									fLastError					= "";

	/**
	 * isConnected needs fConnected and not fTerminated; isActive also needs fDebugging and no
	 * pending termination; fInitialized becomes true only at the end of started.
	 */
	private boolean									fConnected					= false;
	private boolean 								fDebugging					= false;
	private boolean									fInitialized				= false;
	private boolean									fTerminated					= false;
	/**
	 * Set by terminate before it disconnects, so isActive turns false at once and terminated does
	 * not issue a second Disconnect.
	 */
	private boolean									fTerminationRequested 		= false;
	private boolean									fDisposed					= false;
	/**
	 * Suspension is reported only together with isActive, so after stopped this flag can be true
	 * while isSuspended returns false.
	 */
	private boolean                                 fSuspended					= false;
	private boolean                                 fStepping					= false;
	private boolean									fVisible					= false;
	private String									fApplication				= null;
	private String									fTargetName					= null;
	/**
	 * Filled by enumerateRegisters; fRegisters is indexed by the wrapper's register index, and
	 * slots that are not registers hold null.
	 */
	private UV4CDIRegisterGroup[]					fRegisterGroups				= NO_REGISTER_GROUPS;
	private UV4CDIRegister[]						fRegisters					= NO_REGISTERS;

	/**
	 * fThreads maps task ID to thread object; fThreadArray is a snapshot that updateThreads
	 * rebuilds only when the set or the active thread changes, and getThreads returns it without
	 * copying.
	 */
	private ICDIThread[] 							fThreadArray;
	private UV4CDIThread 							fActiveThread				= null;
	private Map <Integer, UV4CDIThread> 			fThreads 					= new HashMap <Integer, UV4CDIThread>();

	private IUV4guiProxy							fGUIProxy					= null;
	
	/**
	 * Created lazily by getAddressFactory on first use.
	 */
	UV4Add32Factory 								fAddressFactory				= null;

	/**
	 * Monitor for updateThreads, separate from the instance monitor used by the synchronized
	 * methods; getLock hands it to other code.
	 */
	private final Object                            lock        				= new Object();
	

	/**
	 * The wrapper gets its port and callback before the GUI proxy is told the target exists; no
	 * connection is made here, connect does that.
	 */
	public UV4CDITarget (IUV4guiProxy parent, UV4Session session, int port) throws CoreException
	{
		super(session);
		fGUIProxy				 	= parent;
		fConfiguration 				= new UV4CDITargetConfiguration(this);
		fUVSCWrapper 				= new UVSCWrapper ();
		UVSCWrapper.Init ();
		fUVSCWrapper.SetPortNumber (port);
		fUVSCWrapperCallback 		= new UVSCJavaCallback ();
		fUVSCWrapper.SetCallback (fUVSCWrapperCallback);

		// The GUI proxy is notified before the placeholder thread below exists, so at this point
		// the thread fields are still unset.
		fGUIProxy.targetCreated(this);

		// A placeholder main thread with ID 0 in state UV4_TASK_RUNNING exists before any task list is
		// read, so getThreads and getCurrentThread are never empty after construction.
		fActiveThread = new UV4CDIThread(this, 0, "Main Thread");
		fActiveThread.setTaskState(UV4_TASK_State.UV4_TASK_RUNNING);
		fThreads.put(Integer.valueOf(0), fActiveThread);
		fThreadArray = new ICDIThread[] { fActiveThread }; 
	}

	@Override
	public void dispose()
	{
		// The fDisposed flag makes repeated calls harmless: only the first one starts the cleanup
		// thread.
		if (!fDisposed)
		{
			fDisposed = true;
			new Thread(getCleanupRunnable(), "UV4 core - cleanup").start(); 
		}
	}
	
	/**
	 * The runnable waits one second, then disposes the session, detaches and deletes the callback,
	 * and deletes the wrapper. An interrupt only shortens the wait. After it runs, getUVSCWrapper
	 * and getUVSCCallback return null.
	 */
	private Runnable getCleanupRunnable ()
	{
		return new Runnable()
		{
			@Override
			public void run ()
			{
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
				}
				getUV4Session().dispose();
				fUVSCWrapper.DelCallback();
				fUVSCWrapperCallback.delete();
				fUVSCWrapperCallback = null;
				fUVSCWrapper.delete();
				fUVSCWrapper = null;
			}
		};
	}
	
	/**
	 * Code outside this class can synchronize on this object to stay consistent with updateThreads
	 * while reading the thread map.
	 */
	public Object getLock()
	{
		return lock;
	}

	@Override
	public UVSCWrapper getUVSCWrapper ()
	{
		return fUVSCWrapper;
	}
	
	public UVSCJavaCallback getUVSCCallback ()
	{
		return fUVSCWrapperCallback;
	}
	
	@Override
	public boolean isVisible ()
	{ 
		return fVisible; 
	}
	
	public void setVisible (boolean b) 
	{ 
		// show() has already set and remembered the state it asked for: its "shown"/"hidden" event
		// must not save the launch configuration again, from another thread at the same time.
		if (b == fVisible)
			return;
		fVisible = b; 
		rememberVisibleFlag ();
	}
	
	/**
	 * The wrapper is contacted only when connected and the requested state differs.
	 * rememberVisibleFlag runs in every case but acts only when active. For example, connect calls
	 * show before startDebug, so fDebugging is false and nothing is saved or fired at that point.
	 */
	@Override
	public void show (boolean bShow) 
	{ 
		if (isConnected () && bShow != fVisible)
		{
			fVisible = bShow;
			if (bShow)
				fUVSCWrapper.Show ();
			else
				fUVSCWrapper.Hide ();
		}
		rememberVisibleFlag ();
	}
	
	/**
	 * Acts only while active and while a GUI proxy is present. A failure to save the launch
	 * configuration is printed and is not passed to the caller.
	 */
	private void rememberVisibleFlag ()
	{
		if (isActive () && fGUIProxy != null)
		{
			// Session event UV4_SHOWN is fired when the window is shown and UV4_HIDDEN when it is hidden.
			// The flag is also saved back to the launch configuration so the next launch restores it.
			int event = fVisible ? IUV4SessionListener.UV4_SHOWN : IUV4SessionListener.UV4_HIDDEN;
			fGUIProxy.fireUV4SessionEvent (event);
			ILaunchConfiguration config = fGUIProxy.getLaunch ().getLaunchConfiguration ();
			ILaunchConfigurationWorkingCopy copy = null;
			try
			{
				copy = config.getWorkingCopy ();
				if (copy != null)
				{
					copy.setAttribute (UV4CorePlugIn.ATTR_SHOW_UV, fVisible);
					copy.doSave();
				}
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Once terminated has run this returns false even if fConnected were still set.
	 */
	@Override
	public boolean isConnected ()
	{ 
		if (!fConnected || isTerminated ())
			return false;
		return true; 
	}

	public boolean isDebugging ()
	{ 
		return fDebugging; 
	}

	public boolean isInitialized()
	{
		return fInitialized;
	}

	/**
	 * Gate for most wrapper calls: connected, debug session started, and terminate not yet
	 * requested.
	 */
	@Override
	public boolean isActive ()
	{ 
		if (!isConnected () || !isDebugging () || isTerminationRequested ())
			return false;
		return true; 
	}

	public boolean isTerminationRequested()
	{
		return fTerminationRequested;
	}

	public String getApplication ()
	{
		return fApplication;
	}

	public String getTargetName ()
	{
		return fTargetName;
	}

	/**
	 * Clears the previous message first, so with no wrapper the result is an empty string. CRLF
	 * line ends become LF.
	 */
	public String queryLastUV4Error ()
	{
		fLastError = "";
		if (fUVSCWrapper != null)
		{
			fLastError = fUVSCWrapper.GetLastUV4Error().replace ("\r\n", "\n");
		}
		return fLastError;
	}

	public String getLastError ()
	{
		return fLastError;
	}

	@Override
	public boolean isFlashing ()
	{
		return false;
	}

	@Override
	public void setConsoleProxy (IUVSCConsoleProxy proxy)
	{
		if (fUVSCWrapperCallback != null)
			fUVSCWrapperCallback.setConsoleProxy (proxy);
	}

	/**
	 * Each listener method forwards to the callback while it exists; after the cleanup runnable
	 * sets it to null, these calls do nothing.
	 */
	@Override
	public synchronized void addOutputConsoleListener (IUVSCOutputConsoleListener listener)
	{
		if (fUVSCWrapperCallback != null)
			fUVSCWrapperCallback.addOutputConsoleListener (listener);
	}

	@Override
	public synchronized void removeOutputConsoleListener (IUVSCOutputConsoleListener listener)
	{
		if (fUVSCWrapperCallback != null)
			fUVSCWrapperCallback.removeOutputConsoleListener (listener);
	}

	@Override
	public synchronized void addSerialListener (IUVSCSerialListener listener)
	{
		if (fUVSCWrapperCallback != null)
			fUVSCWrapperCallback.addSerialListener (listener);
	}

	@Override
	public synchronized void removeSerialListener (IUVSCSerialListener listener)
	{
		if (fUVSCWrapperCallback != null)
			fUVSCWrapperCallback.removeSerialListener (listener);
	}

	@Override
	public synchronized void addCommandOutputListener (IUVSCCommandOutputListener listener)
	{
		if (fUVSCWrapperCallback != null)
			fUVSCWrapperCallback.addCommandOutputListener (listener);
	}

	@Override
	public synchronized void removeCommandOutputListener (IUVSCCommandOutputListener listener)
	{
		if (fUVSCWrapperCallback != null)
			fUVSCWrapperCallback.removeCommandOutputListener (listener);
	}

	/**
	 * Returns quietly when not connected or when the command is empty. A null command throws
	 * inside the try and is reported through requestFailed like any other exception. A nonzero
	 * status becomes a CDIException that carries the wrapper's error text.
	 */
	@Override
	public void sendCommand (String command) throws Exception
	{
		int status = 0;
		try
		{
			if (!isConnected () || isTerminated () || command.isEmpty ())
				return;
			
			status = fUVSCWrapper.Command (command);
		}
		catch (Exception e)
		{
			fLastError = "Exception caught: " + e.getMessage ();
			e.printStackTrace ();
			// requestFailed always throws, so the status check below is not reached after an
			// exception.
			requestFailed (fLastError, e);
		}
		if (status != 0)
		{
			queryLastUV4Error ();
			String err = "Command '" + command + "' failed: " + fLastError;
			requestFailed (err, null);
		}
	}

	/**
	 * On a nonzero status or any exception, including one from reading the launch configuration,
	 * terminated runs and false is returned; the status path also writes the error text to stderr
	 * through the callback.
	 */
	public boolean connect ()
	{
		try
		{
			int status = fUVSCWrapper.Connect ();
			if (status != 0)
			{
				queryLastUV4Error ();
				String msg = "Cannot connect to µVision executable\n";
				msg += fLastError;
				fUVSCWrapperCallback.outputToStdErr(msg);
				terminated();
				return false;
			}
			// Must be set before show, which acts only when isConnected is true.
			fConnected = true;
			
			ILaunchConfiguration config = fGUIProxy.getLaunch ().getLaunchConfiguration ();
			// The window state saved by rememberVisibleFlag in an earlier session is restored
			// here, with hidden as the default.
			boolean bShow = config.getAttribute (UV4CorePlugIn.ATTR_SHOW_UV, false);
			show (bShow);
		}
		catch (Exception e)
		{
			fLastError = "Exception caught: " + e.getMessage ();
			terminated();
			return false;
		}
		return true;
	}

	/**
	 * Marks the target connected and notifies the GUI without calling the wrapper, unlike connect.
	 */
	public void connected ()
	{
		fConnected = true;
		if (fGUIProxy != null)
			fGUIProxy.targetConnected();
	}
	
	/**
	 * Runs at most once per session because of the three guards. The flag is raised before
	 * Disconnect, so any terminated callback that follows sees the request and skips its own
	 * disconnect.
	 */
	public void terminate () throws CDIException 
	{
		if (isConnected () && !isTerminated () && !isTerminationRequested())
		{
			fTerminationRequested = true;
			fUVSCWrapper.Disconnect (true, true);
		}
	}

	/**
	 * Idempotent through fTerminated. The GUI proxy is notified and then dropped, so later calls
	 * such as started, stopped or rememberVisibleFlag skip it. After this, getThreads returns an
	 * empty array and getCurrentThread returns null.
	 */
	@Override
	public synchronized void terminated ()
	{
		if (fTerminated) 
			return;
		
		// Stop the execution and disconnect from µVision session
		if (!isTerminationRequested () && isConnected ())
			fUVSCWrapper.Disconnect (true, false);
		fTerminated	 = true;
		fConnected	 = false;
		fVisible	 = false;
		fInitialized = false;
		fDebugging 	 = false;

		fUVSCWrapperCallback.removeEventListeners();
		fUVSCWrapperCallback.setConsoleProxy(null);
		fUVSCWrapper.DelCallback ();
	      
		if (fGUIProxy != null)
			fGUIProxy.targetTerminated();

		fGUIProxy = null;

		fThreads.clear();
		fActiveThread = null;
		fThreadArray = new ICDIThread[0];
		// The event manager is shut down before dispose queues the delayed cleanup of the wrapper
		// objects.
		getUV4Session().getUV4EventManager().shutDown();
		
		// Dispose this target later in separate thread
		dispose();
	}

	/**
	 * A second call while already debugging returns true without calling the wrapper again. A
	 * CoreException from started is caught below, so the method returns false with fLastError set.
	 */
	public boolean startDebug ()
	{
		if ((fUVSCWrapper == null)  || !isConnected () || isTerminated () || isTerminationRequested ())
			return false;
		
		if (isDebugging ())
			return true;
		
		try
		{
			int status = fUVSCWrapper.StartDebug ();
			if (status == 0)
			{
				started();
				return true;
			}
			queryLastUV4Error ();
			String msg = "Cannot start µVision debug session\n";
			msg += fLastError;
			fUVSCWrapperCallback.outputToStdErr(msg);
			return false;
		}
		catch (Exception e)
		{
			fLastError = "Exception caught: " + e.getMessage ();
			return false;
		}
	}

	/**
	 * Order matters: fDebugging is set first so isActive holds, but fInitialized is still false
	 * during update, so that first update reads tasks and threads but skips refreshing registers,
	 * expressions, globals and memory. Breakpoints are enumerated afterwards and the GUI is told
	 * last.
	 */
	public void started() throws CoreException 
	{
		fApplication	 = fUVSCWrapper.GetApplication ();
		fTargetName		 = fUVSCWrapper.GetTargetName ();
		fDebugging 		 = true;
		enumerateRegisters();
		fUVSCWrapper.EnumMenus(0);
		getUV4Session().getUV4VariableManager().createGlobals();
		update ();
		getUV4Session().getUV4BreakpointManager().enumerateBreakpoints();
		fInitialized	= true;
		
		if (fGUIProxy != null)
			fGUIProxy.targetStarted();
	}
	
	/**
	 * Clears the session data read in started. fSuspended is set, but isSuspended stays false
	 * because the target is no longer active.
	 */
	public void stopped ()
	{
		fDebugging = false;
		fSuspended = true;
		fApplication	 = null;
		fTargetName		 = null;
		fInitialized	= false;
		if (fGUIProxy != null)
			fGUIProxy.targetStopped();
	}

	/**
	 * Installs breakpoints the manager enumerated earlier, but only while active; otherwise the
	 * call does nothing.
	 */
	public void installDeferredBreakpoints () 
	{
		if (isActive ())
			getUV4Session().getUV4BreakpointManager().installEnumeratedBreakpoints();
	}

	/**
	 * On a nonzero EnumRegisters status the previous arrays are kept. Non-register indices leave a
	 * null slot and end the current parent. A top-level register with children becomes parent for
	 * the entries that follow and report RegisterHasParent. For example, index 0 with children,
	 * index 1 with a parent and index 2 without one give 1 as a child of 0 and 2 as a new
	 * top-level entry. Children are never made parents, so nesting is one level deep.
	 */
	private void enumerateRegisters ()
	{
		UVSCWrapper wrapper = getUVSCWrapper();
		if (wrapper.EnumRegisters () != 0)
			return;
		int nGroups = wrapper.GetRegisterGroupCount();
		fRegisterGroups = new UV4CDIRegisterGroup[nGroups];
		for (int i = 0; i < nGroups; i++)
		{
			String name = wrapper.GetRegisterGroupName(i); 
			fRegisterGroups[i] = new UV4CDIRegisterGroup(this, name);
		}
		int nRegs = wrapper.GetRegisterCount ();
		fRegisters = new UV4CDIRegister[nRegs];
		UV4CDIRegister parent = null;
		for (int i = 0; i < nRegs; i++)
		{
			if (!wrapper.IsRegister (i))
			{
				parent = null;
				fRegisters[i] = null;
				continue;
			}
			String  name		= wrapper.GetRegisterName (i);
			String  val			= wrapper.GetRegisterValueString (i);
			boolean editable 	= wrapper.IsRegisterEditable(i);
			if ((parent == null) || !wrapper.RegisterHasParent(i))
			{
				parent = null;
				int iGroup = wrapper.GetRegisterGroupIndex(i);
				// Top-level registers are attached to the group whose index the wrapper reports,
				// so that index must be below the group count read above.
				UV4CDIRegisterGroup grp = fRegisterGroups[iGroup];
				UV4CDIRegister reg = new UV4CDIRegister(i, grp, name, val, editable);
				fRegisters[i] = reg;
				if (wrapper.RegisterHasChildren(i))
					parent = reg;
			}
			else
			{
				UV4CDIRegister reg = new UV4CDIRegister(i, parent, name, val, editable);
				fRegisters[i] = reg;
			}
		}
	}
	
	/**
	 * Reads every value in one wrapper call, then compares each register's new text. Only
	 * registers whose value changed get events, one for the register and one for its group, and
	 * these are queued here, not fired. A failure on one register is printed and the loop goes on.
	 */
	private void RefreshRegisters ()
	{
		if (fRegisters.length == 0)
			return;
		UVSCWrapper wrapper = getUVSCWrapper();
		if (wrapper.ReadRegisterValues () != 0)
			return;
		UV4EventManager eventManager = getUV4Session().getUV4EventManager();
		for (int i = 0; i < fRegisters.length; i++)
		{
			UV4CDIRegister reg = fRegisters[i];
			if (reg != null)
			{
				int index = reg.getID();
				try
				{
					String  value		= wrapper.GetRegisterValueString (index);
					if (reg.updateValue(value))
					{
						eventManager.addEvent(new UV4CDIChangedEvent(reg));
						eventManager.addEvent(new UV4CDIChangedEvent(reg.getUV4Group()));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * On failure CDIException is thrown before update, so values are refreshed only after success.
	 * When inactive or given an empty expression, status stays 0 and the refresh and event firing
	 * still run.
	 */
	public void setRegisterValue (int id, String name, String expression) throws CDIException
	{
		int status = 0;
		try
		{
			if (isActive () && !expression.isEmpty ())
				status = fUVSCWrapper.SetRegisterValue (id, expression);
		}
		catch (Exception e)
		{
			fLastError = "Exception caught: " + e.getMessage ();
			e.printStackTrace ();
			requestFailed (fLastError, e);
		}
		if (status != 0)
		{
			queryLastUV4Error ();
			String err = "Setting value '" + expression + "' to register " + name + " failed: " + fLastError;
			requestFailed (err, null);
		}
		update ();
		getUV4Session().getUV4EventManager().fireEvents();
	}

	/**
	 * Convenience overloads default the count to 1 and the address to zero. The count is used only
	 * by the step requests and the address only by runto.
	 */
	public String sendRequest (String request) throws CDIException
	{
		return sendRequest (request, 1);
	}

	public String sendRequest (String request, int count) throws CDIException
	{
		return sendRequest (request, count, BigInteger.ZERO);
	}

	public String sendRequest (String request, BigInteger address) throws CDIException
	{
		return sendRequest (request, 1, address);
	}

	/**
	 * When active, the request string is matched exactly against the known names. An unknown name
	 * leaves status 0 and does nothing, as does any request while inactive. The method returns
	 * null on every path that does not throw.
	 */
	public String sendRequest (String request, int count, BigInteger address) throws CDIException
	{
		int status = 0;
		try
		{
			if (isActive ())
			{
				if (request.equals("resume"))
					status = fUVSCWrapper.Run();
				else if (request.equals("suspend"))
					status = fUVSCWrapper.Stop();
				else if (request.equals("step"))
					status = fUVSCWrapper.Step(false, count);
				else if (request.equals("stepinstr"))
					status = fUVSCWrapper.Step(true, count);
				else if (request.equals("stepover"))
					status = fUVSCWrapper.StepOver(count);
				else if (request.equals("stepout"))
					status = fUVSCWrapper.StepOut();
				else if (request.equals("runto"))
					status = fUVSCWrapper.RunToAddress(address);
				else if (request.equals("reset"))
					status = fUVSCWrapper.Reset();
			}
		}
		catch (Exception e)
		{
			fLastError = "Exception caught: " + e.getMessage ();
			e.printStackTrace ();
			requestFailed (fLastError, e);
		}
		if (status != 0)
		{
			queryLastUV4Error ();
			String err = "Request '" + request + "' failed: " + fLastError;
			requestFailed (err, null);
		}
		return null;
	}

	/**
	 * Always throws; the detail is the cause's message, or empty when no cause is given.
	 */
	protected void requestFailed (String message, Throwable e) throws CDIException
	{
		String d = "";
		if (e != null)
			d = e.getMessage ();
		throw new CDIException (message, d);
	}
	
	/**
	 * Returns null while inactive. Otherwise the locator keeps the address together with the file
	 * and line text the wrapper reports for it.
	 */
	public ICDIAddressLocation createAddressLocation (BigInteger address)
	{
		if ( isActive () )
		{
			String fileLine = fUVSCWrapper.AddressToFileLine (address);
			return new UV4Locator (address, fileLine);
		}
		return null;
	}
	
	public ICDICondition createCondition (int ignoreCount, String expression)
	{
		return createCondition (ignoreCount, expression, null);
	}
	
	public ICDICondition createCondition (int ignoreCount, String expression, String[] threadIds)
	{
		return new UV4Condition (ignoreCount, expression, threadIds);
	}
	
	public ICDIFunctionLocation createFunctionLocation (String file, String function)
	{
		return null;
	}

	/**
	 * An address equal to the sentinel UV4CorePlugIn.BAD_FOOD means the line could not be
	 * resolved. The locator is then built from file and line with that sentinel address, and
	 * setLineBreakpoint rejects it through isAddressValid. Returns null while inactive.
	 */
	public ICDILineLocation createLineLocation (String file, int line)
	{
		UV4Locator locator = null;
		if ( isActive () )
		{
			BigInteger address = fUVSCWrapper.FileLineToAddress (file, line);
			if ( !address.equals (UV4CorePlugIn.BAD_FOOD) )
				locator = (UV4Locator) createAddressLocation (address);
			else
				locator = new UV4Locator (file, null, line, address); 
		}
		return locator;
	}

	/**
	 * Only register objects created by this target are accepted; any other descriptor yields null.
	 */
	public ICDIRegister createRegister (ICDIRegisterDescriptor varDesc) throws CDIException
	{
		if (varDesc instanceof UV4CDIRegister)
			return (ICDIRegister) varDesc;
		return null;
	}

	public void disconnect () throws CDIException
	{
		terminate ();
	}

	/**
	 * Text is trimmed and must be 1 to 255 characters. The address comes from the context frame's
	 * locator, or zero when there is none. Expressions starting with "(void" are first tried as an
	 * address and returned as a decimal string; if that gives null, the wrapper's string
	 * evaluation is used instead.
	 */
	public String evaluateExpressionToString (ICDIStackFrame context, String expressionText)	throws CDIException
	{
		// Validate expression
		if (expressionText == null)
			return null;
		String expr = expressionText.trim();
		if (expr.isEmpty() || (expr.length() > 255))
			return null;
		// Get address
		BigInteger address = BigInteger.ZERO;
		if ((context != null) && (context.getLocator() != null))
			address = context.getLocator().getAddress();
		// Evaluate expression
		String s = null;
		if (isActive())
		{
			if (expressionText.startsWith("(void"))
			{
				BigInteger res = evaluateExpressionToAddress(expr);
				if (res != null) 
				{
					s = res.toString();
					return s;
				}
			}
			s = fUVSCWrapper.EvalExpressionToString (expr, address);
		}
		return s;
	}

	/**
	 * Uses the same length rule as evaluateExpressionToString. The sentinel result and the
	 * inactive case both give null, so callers test only for null.
	 */
	public BigInteger evaluateExpressionToAddress (String expressionText)
	{
		// Validate expression
		if (expressionText == null)
			return null;
		String expr = expressionText.trim();
		if (expr.isEmpty() || (expr.length() > 255))
			return null;
		// Evaluate expression
		BigInteger expAddress = null;
		if (isActive())
		{
			expAddress = fUVSCWrapper.CalcExpression(expr);
			if (expAddress.equals (UV4CorePlugIn.BAD_FOOD))
				expAddress = null;
		}
		return expAddress;
	}

	public ICDITargetConfiguration getConfiguration ()
	{
		return fConfiguration;
	}

	public ICDIGlobalVariable createGlobalVariable (ICDIGlobalVariableDescriptor varDesc) throws CDIException
	{
		if (varDesc instanceof UV4CDIGlobalVariable)
			return (UV4CDIGlobalVariable)varDesc;
		return null;
	}

	/**
	 * Only the name is used; filename and function are ignored in the lookup.
	 */
	public ICDIGlobalVariableDescriptor getGlobalVariableDescriptors (String filename, String function, String name) 	
																							throws CDIException
	{
		return getUV4Session().getUV4VariableManager().getGlobalVariable(name);
	}

	public ICDIGlobalVariableDescriptor[] getGlobalVariables ()
	{
		return getUV4Session().getUV4VariableManager().getGlobals();
	}

	/**
	 * A CDIException from the session is printed and null is returned.
	 */
	public Process getProcess ()
	{
		try
		{
			return getUV4Session().getSessionProcess();
		}
		catch (CDIException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The array is empty until started has enumerated registers, and it is returned without
	 * copying.
	 */
	public ICDIRegisterGroup[] getRegisterGroups () throws CDIException
	{
		return fRegisterGroups;
	}

	public ICDIRuntimeOptions getRuntimeOptions ()
	{
		return null;
	}

	/**
	 * Reads only fConnected, whereas isConnected also checks termination; terminated clears both,
	 * so the two agree after it runs.
	 */
	public boolean isDisconnected ()
	{
		return !fConnected;
	}

	public synchronized boolean isTerminated ()
	{
		return fTerminated;
	}

	public void jump (ICDILocation location) throws CDIException
	{
	}

	public void runUntil (ICDILocation location) throws CDIException
	{
		stepUntil (location);
	}

	public void signal () throws CDIException
	{
	}

	public void signal (ICDISignal signal) throws CDIException
	{
	}

	public void stepOver () throws CDIException
	{
		stepOver (1);
	}

	/**
	 * Counts below 1 are ignored without contacting the wrapper.
	 */
	public void stepOver (int count) throws CDIException
	{
		if (count < 1)
			return;
		sendRequest("stepover", count);
	}

	public void stepReturn () throws CDIException
	{
		stepReturn (null);
	}

	/**
	 * The value argument is not used; the no-argument form passes null.
	 */
	public void stepReturn (ICDIValue value) throws CDIException
	{
		sendRequest("stepout");
	}

	/**
	 * Passes the manager's current breakpoint list back to it for deletion.
	 */
	public void deleteAllBreakpoints () throws CDIException
	{
		deleteBreakpoints (getBreakpoints ());
	}

	public void deleteBreakpoints (ICDIBreakpoint[] breakpoints) throws CDIException
	{
		getUV4Session().getUV4BreakpointManager().deleteBreakpoints(breakpoints);
	}

	public ICDIBreakpoint[] getBreakpoints () throws CDIException
	{
		return getUV4Session().getUV4BreakpointManager().getBreakpoints();
	}

	public ICDIExceptionpoint setExceptionBreakpoint (String clazz, boolean stopOnThrow, boolean stopOnCatch) throws CDIException
	{
		return null;
	}

	public ICDIFunctionBreakpoint setFunctionBreakpoint (int type, ICDIFunctionLocation location, ICDICondition condition, 
															boolean deferred) throws CDIException
	{
		return null;
	}

	public void stepInto () throws CDIException
	{
		stepInto (1);
	}

	public void stepInto (int count) throws CDIException
	{
		if (count < 1)
			return;
		sendRequest("step", count);
	}

	public void stepIntoInstruction () throws CDIException
	{
		stepIntoInstruction (1);
	}

	public void stepIntoInstruction (int count) throws CDIException
	{
		if (count < 1)
			return;
		sendRequest("stepinstr", count);
	}

	public void stepOverInstruction () throws CDIException
	{
		stepOverInstruction (1);
	}

	public void stepOverInstruction (int count) throws CDIException
	{
		stepIntoInstruction (count);
	}

	/**
	 * Only UV4Locator locations are accepted; null, other location types or an inactive target
	 * make the call return without doing anything.
	 */
	public void stepUntil (ICDILocation location) throws CDIException
	{
		if (location == null)
			return;
		if (!(location instanceof UV4Locator))
			return;
		UV4Locator locator = (UV4Locator)location;
		if (!isActive ())
			return;
		BigInteger address = locator.getAddress();
		sendRequest("runto", address);
	}

	/**
	 * Sends the "reset" request; the resulting state is set up by restarted when it is called.
	 */
	public void restart () throws CDIException
	{
		sendRequest("reset");
	}

	/**
	 * fSuspended is set first so that update and updateThreads proceed. The thread map is cleared
	 * unless the active thread is the placeholder with ID 0, so the task list is then read back as
	 * new threads. Events are queued in this order: restarted, resumed, suspended, changed target,
	 * changed thread. None are fired here.
	 */
	public void restarted ()
	{
		fSuspended	 = true; 
		if (isActive ()) 
		{
			if (fActiveThread == null || fActiveThread.getID() != 0)
				fThreads.clear();
			if (fActiveThread != null)
				fActiveThread.clearStackFrames();
			update();
			getUV4Session().getUV4EventManager().addEvent(new UV4CDIRestartedEvent (this));
			resumed (ICDIResumedEvent.CONTINUE);
			suspended(DebugEvent.UNSPECIFIED, null, 0);
			getUV4Session().getUV4EventManager().addEvent(new UV4CDIChangedEvent (this));
			if (fActiveThread != null)
				getUV4Session().getUV4EventManager().addEvent(new UV4CDIChangedEvent (fActiveThread));
		}
	}

	public void resume (boolean passSignal) throws CDIException
	{
		resume ();
	}

	public void resume (ICDILocation location) throws CDIException
	{
	}

	public void resume (ICDISignal signal) throws CDIException
	{
		resume ();
	}

	public void resume () throws CDIException
	{
		sendRequest("resume");
	}

	/**
	 * The thread event is queued before the target event; nothing is queued while inactive.
	 */
	public void resumed(int type)
	{
		if (!isActive ())
			return;
		if (fActiveThread != null)
			getUV4Session().getUV4EventManager().addEvent(new UV4CDIResumedEvent(fActiveThread, type));
		getUV4Session().getUV4EventManager().addEvent(new UV4CDIResumedEvent(this, type));
	}

	public void suspend () throws CDIException
	{
		sendRequest("suspend");
	}

	public void suspended(int detail, String mode)
	{
		suspended(detail, mode, 0);
	}

	/**
	 * A breakpoint ID of 0 means no breakpoint caused the stop. For any other ID, the matching
	 * breakpoint's hit message goes to stdout through the callback, if the manager knows it.
	 */
	public void suspended(int detail, String mode, long bpID)
	{
		if (!isActive())
			return;
		if (fActiveThread != null)
			getUV4Session().getUV4EventManager().addEvent(new UV4CDISuspendedEvent(getUV4Session(), fActiveThread, detail, bpID));
		getUV4Session().getUV4EventManager().addEvent(new UV4CDISuspendedEvent(getUV4Session(), this, detail, bpID));
		if (bpID != 0)
		{
			UV4CDIBreakpoint bp = getUV4Session().getUV4BreakpointManager().getBreakpoint(bpID);
			if (bp != null)
			{
				String msg = bp.getHitMessage(mode) + "\n";
				fUVSCWrapperCallback.outputToStdOut(msg);
			}
		}
	}

	public boolean isSuspended()
	{
		if (fSuspended && isActive())
			return true;
		return false;
	}

	/**
	 * Asking to suspend while already suspended first queues a resumed event, then the flag is
	 * stored. update runs only when the new state is suspended and active. For example,
	 * setSuspended(true) twice queues one resumed event and updates twice, while
	 * setSuspended(false) queues nothing and skips the update.
	 */
	public void setSuspended(boolean bSuspended)
	{
		if (bSuspended && (fSuspended == bSuspended))
			resumed(ICDIResumedEvent.CONTINUE);
		fSuspended = bSuspended;
		if (isSuspended())
			update();
	}
	
	/**
	 * Task enumeration and thread updates happen on every call, but updateThreads itself returns
	 * unless suspended and active. The heavier refreshes wait until started has finished. Events
	 * are only queued; callers such as setRegisterValue and writeMemory fire them.
	 */
	private synchronized void update ()
	{
		invalidateVariables();
		fUVSCWrapper.EnumTasks();
		updateThreads ();
		if (fInitialized && isActive ())
		{
			RefreshRegisters ();
			getUV4Session().getUV4VariableManager().updateExpressions (this);
			getUV4Session().getUV4VariableManager().updateGlobals ();
			getUV4Session().getUV4MemoryManager().updateMemory ();
		}
	}
	
	/**
	 * A task count of 0 leaves the current threads, including the placeholder, unchanged. The
	 * first pass drops threads whose task now reports a negative state. The removals are collected
	 * and applied after the loop because a HashMap cannot be changed while it is iterated.
	 */
	public void updateThreads ()
	{
		boolean bChanged = false;
		synchronized (lock)
		{
			if (!isSuspended () || !isActive())
				return;
			
			int nTasks = fUVSCWrapper.GetTaskCount();
			UV4EventManager eventManager =  getUV4Session().getUV4EventManager();
			if (nTasks > 0)
			{
				ArrayList<Integer> toRemove = new ArrayList<Integer>();
				for (UV4CDIThread thread: fThreads.values())
				{
					int nID = thread.getID();
					int state = fUVSCWrapper.GetTaskState(nID);
					if (state < 0)
					{
						toRemove.add(Integer.valueOf(nID));
						eventManager.addEvent(new UV4CDIDestroyedEvent(thread));
						if (thread == fActiveThread)
							fActiveThread = null;
						bChanged = true;
					}
				}
				for (Integer nID: toRemove)
					fThreads.remove(nID);
				// The second pass creates threads for new task IDs, updates each state, and makes
				// the first task found in state UV4_TASK_RUNNING the active thread.
				for (int i = 0; i < nTasks; i++)
				{
					int		nID 	= fUVSCWrapper.GetTaskID (i);
					String 	name 	= fUVSCWrapper.GetTaskName (nID);
					int		state	= fUVSCWrapper.GetTaskState (nID);
					UV4CDIThread thread = fThreads.get(Integer.valueOf(nID));
					if (thread == null)
					{
						thread = new UV4CDIThread(this, nID, name);
						fThreads.put(Integer.valueOf(nID), thread);
						eventManager.addEvent(new UV4CDICreatedEvent(thread));
						bChanged = true;
					}
					if (thread.setTaskState(state))
						eventManager.addEvent(new UV4CDIChangedEvent(thread));
					// Task state UV4_TASK_RUNNING marks the running or current task, matching the state
					// given to the initial main thread in the constructor. The first such task seen in the
					// list becomes the active thread.
					if ((state == UV4_TASK_State.UV4_TASK_RUNNING) && (fActiveThread != thread))
					{
						fActiveThread = thread;
						bChanged = true;
					}
					// Stack frames are refreshed for every listed task on each pass, not only for
					// changed ones.
					thread.updateStackFrames();
				}
			}
			// The array follows HashMap iteration order, not the wrapper's task order.
			if (bChanged || (fThreadArray.length==0))
				fThreadArray = fThreads.values().toArray(new ICDIThread[fThreads.size()]);
		}
	}

	public void invalidateVariables ()
	{
		getUV4Session().getUV4VariableManager().invalidateExpressions();
		for (UV4CDIThread thread: fThreads.values())
			thread.invalidateVariables();
	}

	/**
	 * Unlike invalidateVariables, this also re-reads expressions and thread variables and then
	 * fires the queued events.
	 */
	public void updateVariables () throws CDIException
	{
		invalidateVariables();
		getUV4Session().getUV4VariableManager().updateExpressions (this);
		for (UV4CDIThread thread: fThreads.values())
			thread.updateVariables();
		getUV4EventManager().fireEvents();
	}

	/**
	 * Null after terminated, or after the active task disappeared and no other task reported the
	 * running state.
	 */
	public ICDIThread getCurrentThread () throws CDIException
	{
		return fActiveThread;
	}

	@Override
	public synchronized ICDIThread[] getThreads () throws CDIException
	{
		return fThreadArray;
	}

	/**
	 * Only stored here; isStepping reads it back.
	 */
	public void setStepping(boolean stepping)
	{
		fStepping = stepping;
	}

	public boolean isStepping()
	{
		return fStepping;
	}
	
	public ICDISignal[] getSignals () throws CDIException
	{
		return null;
	}

	public ICDITarget getTarget ()
	{
		return this;
	}

	public ICDIExpression createExpression (String code) throws CDIException
	{
		UV4VariableManager varManager = getUV4Session().getUV4VariableManager();
		return varManager.createExpression (this, code);
	}

	public void destroyAllExpressions () throws CDIException
	{
		getUV4Session().getUV4VariableManager().destroyAllExpressions();
	}

	public void destroyExpressions (ICDIExpression[] expressions) throws CDIException
	{
		getUV4Session().getUV4VariableManager().destroyExpressions (expressions);
	}

	public ICDIExpression[] getExpressions () throws CDIException
	{
		UV4VariableManager varManager = getUV4Session().getUV4VariableManager();
		return varManager.getExpressions ();
	}

	/**
	 * Delegates to the disassembly manager while active; the file-and-line overloads below always
	 * return empty arrays.
	 */
	public ICDIInstruction[] getInstructions (BigInteger startAddress, BigInteger endAddress) throws CDIException
	{
		if (isActive ())
		{
			UV4DisassemblyManager dsmManager = getUV4Session().getUV4DisassemblyManager();
			return dsmManager.getInstructions (this, startAddress, endAddress);
		}
		else
			return NO_INSTRUCTIONS;
	}

	public ICDIInstruction[] getInstructions (String filename, int linenum) throws CDIException
	{
		return NO_INSTRUCTIONS;
	}

	public ICDIInstruction[] getInstructions (String filename, int linenum, int lines) throws CDIException
	{
		return NO_INSTRUCTIONS;
	}

	public ICDIMixedInstruction[] getMixedInstructions (BigInteger startAddress, BigInteger endAddress) throws CDIException
	{
		if (isActive ())
		{
			UV4DisassemblyManager dsmManager = getUV4Session().getUV4DisassemblyManager();
			return dsmManager.getMixedInstructions (this, startAddress, endAddress);
		}
		else
			return NO_MIXED_INSTRUCTIONS; 
	}

	public ICDIMixedInstruction[] getMixedInstructions (String filename, int linenum) throws CDIException
	{
		return NO_MIXED_INSTRUCTIONS;
	}

	public ICDIMixedInstruction[] getMixedInstructions (String filename, int linenum, int lines) throws CDIException
	{
		return NO_MIXED_INSTRUCTIONS;
	}

	/**
	 * The address difference sets a size of 256 bytes per unit, capped at 25600. For example, a
	 * difference of 40 gives 10240 bytes in a buffer of 10496. A null end, a negative difference
	 * or anything over 100 ends at 25600. A result of 0 returns null without error, and a negative
	 * result throws.
	 */
	public String readDisassembly (BigInteger startAddress, BigInteger endAddress) throws CDIException
	{
		String res = null;
		if (isActive ())
		{
			int nLines = 100;
			if (endAddress != null)
				nLines = endAddress.subtract(startAddress).intValue();
			if (nLines < 0)
				nLines = 100;
			int nBytes = nLines*256;
			if (nBytes > 25600)
				nBytes = 25600;
			byte [] buf = new byte [nBytes+256];
			nBytes = fUVSCWrapper.ReadDisassembly (startAddress, buf, nBytes, 0);
			// The bytes are decoded with the platform default charset.
			if (nBytes > 0)
				res = new String(buf, 0, nBytes);
			else if (nBytes < 0)
			{
				queryLastUV4Error ();
				String err = "Disassembly read  request failed:" + fLastError;
				requestFailed (err, null);
			}
		}
		return res;
	}

	public String[] getSourcePaths () throws CDIException
	{
		return null;
	}

	public void setSourcePaths(String[] srcPaths) throws CDIException
	{
	}

	public ICDISharedLibrary[] getSharedLibraries () throws CDIException
	{
		return new ICDISharedLibrary[0];
	}

	public ICDIMemoryBlock createMemoryBlock (String address, int units, int wordSize) throws CDIException
	{
		return getUV4Session().getUV4MemoryManager().createMemoryBlock (address, units, wordSize);
	}

	public ICDIMemoryBlock[] getMemoryBlocks () throws CDIException
	{
		return getUV4Session().getUV4MemoryManager().getMemoryBlocks ();
	}

	public void removeAllBlocks () throws CDIException
	{
		getUV4Session().getUV4MemoryManager().removeAllBlocks();
	}

	public void removeBlocks (ICDIMemoryBlock[] memoryBlocks) throws CDIException
	{
		getUV4Session().getUV4MemoryManager().removeBlocks (memoryBlocks);
	}

	/**
	 * Returns null when inactive or when the wrapper reports a nonzero status, so a null result
	 * cannot tell these two cases apart.
	 */
	public synchronized byte[] readMemory (BigInteger address, int nBytes)
	{
		byte[] buf = new byte[nBytes];
		if (isActive ())
		{
			int result = fUVSCWrapper.ReadMemory (address, buf, nBytes);
			if (result == 0)
				return buf;
		}
		return null;
	}

	/**
	 * Does nothing while inactive. On failure it throws before update runs; on success the refresh
	 * runs and the queued events are fired.
	 */
	public void writeMemory (BigInteger address, byte[] bytes, int nBytes) throws CDIException
	{
		if (isActive ())
		{
			int result = fUVSCWrapper.WriteMemory (address, bytes, nBytes);
			if (result != 0)
			{
				queryLastUV4Error ();
				String err = "Memory write request failed:" + fLastError;
				requestFailed (err, null);
			}
			update ();
			getUV4Session().getUV4EventManager().fireEvents();
		}
	}

	public IAddressFactory getAddressFactory ()
	{
		if (fAddressFactory == null)
			fAddressFactory = new UV4Add32Factory(this);
		return fAddressFactory;
	}

	public ICDIAddressBreakpoint setAddressBreakpoint(int type, ICDIAddressLocation location,
					ICDICondition condition, boolean deferred) throws CDIException
	{
		return setAddressBreakpoint (type, location, condition, deferred, true);			
	}

	/**
	 * A location of another type is re-created from its address; because createAddressLocation
	 * returns null while inactive, this method then returns null too.
	 */
	public ICDIAddressBreakpoint setAddressBreakpoint(int type, ICDIAddressLocation location,
			ICDICondition condition, boolean deferred, boolean enabled) throws CDIException
	{
		UV4BreakpointManager bpManager = getUV4Session().getUV4BreakpointManager();
		UV4Locator locator = null;
		if (location instanceof UV4Locator)
			locator = (UV4Locator)location;
		else if (location!= null)
			locator = (UV4Locator) createAddressLocation(location.getAddress());
		return (locator != null) ? bpManager.setAddressBreakpoint(type, locator, condition, deferred, enabled) : null;
	}

	public ICDIExceptionpoint setExceptionBreakpoint (String clazz, boolean stopOnThrow, boolean stopOnCatch, boolean enabled)
															throws CDIException
	{
		return null;
	}

	public ICDIFunctionBreakpoint setFunctionBreakpoint (int type, ICDIFunctionLocation location, ICDICondition condition, 
											boolean deferred, boolean enabled) throws CDIException
	{
		return null;
	}

	public ICDILineBreakpoint setLineBreakpoint (int type, ICDILineLocation location, ICDICondition condition, 
																	boolean deferred) throws CDIException
	{
		return setLineBreakpoint (type, location, condition, deferred, true);				
	}

	/**
	 * A location of another type is resolved through createLineLocation. When no valid address
	 * results, a message goes to stderr and null is returned; a null location returns null without
	 * any message.
	 */
	public ICDILineBreakpoint setLineBreakpoint (int type, ICDILineLocation location, ICDICondition condition, 
												boolean deferred, boolean enabled) throws CDIException
	{
		UV4BreakpointManager bpManager = getUV4Session().getUV4BreakpointManager();
		UV4Locator locator = null;
		if (location instanceof UV4Locator)
			locator = (UV4Locator)location;
		else if (location!= null)
			locator = (UV4Locator) createLineLocation(location.getFile(), location.getLineNumber());
		if ((locator != null) && locator.isAddressValid())
			return (locator != null) ? bpManager.setLineBreakpoint(type, locator, condition, deferred, enabled) : null;
		if (location != null)
		{
			String msg = "µVision cannot set breakpoint at ";
			msg += location.getFile() + ":" + location.getLineNumber() + "\n";
			fUVSCWrapperCallback.outputToStdErr(msg);
		}
		return null;
	}

	public ICDIWatchpoint setWatchpoint(int type, int watchType, String expression,
						ICDICondition condition) throws CDIException
	{
		return setWatchpoint (type, watchType, expression, condition, true);				
	}

	/**
	 * Defaults to no memory space and a range of one.
	 */
	public ICDIWatchpoint setWatchpoint (int type, int watchType, String expression, ICDICondition condition,
						boolean enabled) throws CDIException
	{
		return setWatchpoint (type, watchType, expression, null, BigInteger.ONE, condition, enabled);				
	}

	public ICDIWatchpoint setWatchpoint (int type, int watchType, String expression, String memorySpace, BigInteger range,
											ICDICondition condition, boolean enabled) throws CDIException
	{
		// The watched expression must evaluate to an address; otherwise null is returned.
		BigInteger address = evaluateExpressionToAddress(expression);
		if (address != null)
		{
			UV4BreakpointManager bpManager = getUV4Session().getUV4BreakpointManager();
			return bpManager.setWatchpoint(type, watchType, expression, address, range, condition, enabled);
		}
		return null;
	}
}
