/*
 * A CDI session for one uVision target that owns the event, variable, disassembly, memory and
 * breakpoint managers. The constructor creates the target first and then the managers, each given
 * this session. The session also listens for Eclipse debug events and marks the target terminated
 * when the watched IProcess ends. dispose releases the managers and fields once, after which most
 * getters return null.
 */
package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.IUV4guiProxy;
import com.garroria.uv4.core.cdi.disassembly.UV4DisassemblyManager;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import java.util.Properties;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDIEventManager;
import org.eclipse.cdt.debug.core.cdi.ICDISession;
import org.eclipse.cdt.debug.core.cdi.ICDISessionConfiguration;
import org.eclipse.cdt.debug.core.cdi.ICDISessionObject;
import org.eclipse.cdt.debug.core.cdi.model.ICDIDisposable;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;

@SuppressWarnings("restriction")
public class UV4Session implements ICDISession, ICDISessionObject, ICDIDisposable, IDebugEventSetListener
{
	private UV4CDITarget fTarget;
	private ICDITarget[] fTargets;
	private Properties fProps;
	private UV4EventManager fEventManager = null;
	private UV4VariableManager fVariableManager = null;
	private UV4DisassemblyManager fDisassemblyManager = null;
	private UV4MemoryManager fMemoryManager = null;
	private UV4BreakpointManager fBreakpointManager = null;
	private ILaunch fLaunch;
	private IProject fProject;
	private IProcess fIProcess;
	private Process fProcess;
	private UV4SessionConfiguration fConfiguration;
	private boolean fDisposed = false;

	public UV4Session(IUV4guiProxy proxy, ILaunch launch, IProject project, IProcess iprocess, Process process, int port) throws CoreException
	{
		fLaunch = launch;
		// The target must be set before the managers are built, since UV4EventManager reads the
		// target's UVSC callback in its constructor.
		fTarget = new UV4CDITarget(proxy, this, port);
		fTargets = new ICDITarget[] { fTarget };
		fProject = project;
		fIProcess = iprocess;
		fProcess = process;
		fConfiguration = new UV4SessionConfiguration(this);
		// Backs getAttribute and setAttribute; an unknown key yields null from
		// Properties.getProperty.
		fProps = new Properties();

		// Create our Event Manager here.
		fEventManager = new UV4EventManager(this);
		fVariableManager = new UV4VariableManager(this);
		fDisassemblyManager = new UV4DisassemblyManager(this);
		fMemoryManager = new UV4MemoryManager(this);
		fBreakpointManager = new UV4BreakpointManager(this);

		// Listen for when the underlying process exits.
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	@Override
	public ICDISession getSession()
	{
		return this;
	}

	@Override
	public String getAttribute(String key)
	{
		return fProps.getProperty(key);
	}

	@Override
	public void setAttribute(String key, String value)
	{
		fProps.setProperty(key, value);
	}

	@Override
	public ICDISessionConfiguration getConfiguration()
	{
		return fConfiguration;
	}

	@Override
	public ICDIEventManager getEventManager()
	{
		return fEventManager;
	}

	public ILaunch getLaunch()
	{
		return fLaunch;
	}

	public IProject getProject()
	{
		return fProject;
	}

	public UV4EventManager getUV4EventManager()
	{
		return fEventManager;
	}
	
	public UV4VariableManager getUV4VariableManager()
	{
		return fVariableManager;
	}
	
	public UV4DisassemblyManager getUV4DisassemblyManager()
	{
		return fDisassemblyManager;
	}

	public UV4MemoryManager getUV4MemoryManager()
	{
		return fMemoryManager;
	}
	
	public UV4BreakpointManager getUV4BreakpointManager()
	{
		return fBreakpointManager;
	}
	
	public Process getSessionProcess() throws CDIException
	{
		return fProcess;
	}

	@Override
	public ICDITarget[] getTargets()
	{
		return fTargets;
	}
	
	public UV4CDITarget getUV4Target()
	{
		return fTarget;
	}
	
	@Override
	public void terminate() throws CDIException
	{
		// Asks the target to terminate itself, whereas forceTermination below only calls
		// terminated() to mark it ended.
		fTarget.terminate();
	}

	public void forceTermination()
	{
		fTarget.terminated();
	}

	@Override
	public void dispose()
	{
		// Repeated calls return at once, so managers are disposed a single time.
		if (fDisposed)
			return;
		fDisposed = true;
		// Get us out of listening for the process exit event
		if (DebugPlugin.getDefault() != null)
			DebugPlugin.getDefault().removeDebugEventListener(this);
		fTarget = null;
		fTargets = null;
		fProps = null;
		fEventManager = null;
		// Managers are disposed through their still-set fields before each field is nulled.
		fVariableManager.dispose();
		fVariableManager = null;
		fDisassemblyManager.dispose();
		fDisassemblyManager = null;
		fBreakpointManager.dispose();
		fBreakpointManager = null;
		fLaunch = null;
		fProcess = null;
		fConfiguration = null;
	}

	// ///////////////////////////////////////////////////////
	// IProcess Exit event Handling
	// //////////////////////////////////////////////////////

	@Override
	public void handleDebugEvents(DebugEvent[] events)
	{
		for (int i = 0; i < events.length; i++)
		{
			DebugEvent e = events[i];
			if (e.getKind() == DebugEvent.TERMINATE)
				if (e.getSource() == fIProcess
						&& fTarget != null && !fTarget.isTerminated())
				{ // The process has exited, so mark the target terminated
					fTarget.terminated();
				}
		}
	}
}
