package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.IUV4guiProxy;
import com.garroria.uv4.core.UV4CorePlugIn;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import java.io.File;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.debug.core.ICDIDebugger2;
import org.eclipse.cdt.debug.core.cdi.ICDISession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;

@SuppressWarnings({ "synthetic-access", "restriction" })
public class UV4Debugger implements ICDIDebugger2
{

	private IProcess fIProcess;
	private Process fProcess;
	private IProject fProject;
	private IUV4guiProxy fGUIProxy;
	private volatile boolean fInitialized = false;
	private volatile boolean fStartCompleted = false;

	public UV4Debugger(IProcess iprocess, Process process, IUV4guiProxy proxy, IProject project)
	{
		fProcess = process;
		fGUIProxy = proxy;
		fProject = project;
		fIProcess = iprocess;
	}

	public ICDISession createSession(ILaunch launch, File executable, IProgressMonitor monitor) throws CoreException
	{
		return createUV4Session(launch, monitor);
	}

	public ICDISession createDebuggerSession(ILaunch launch, IBinaryParser.IBinaryObject exe, IProgressMonitor monitor)
			throws CoreException
	{
		return createUV4Session(launch, monitor);
	}

	/**
	 * Create a UV4Session which can be used to communicate with the
	 * launched <i>UV4.exe</i> process.
	 * 
	 * @param launch the launch
	 * @param monitor the progress monitor
	 * @return the newly created session
	 * @throws CoreException if this method fails
	 */
	public UV4Session createUV4Session(ILaunch launch, IProgressMonitor monitor) throws CoreException
	{
		ILaunchConfiguration configuration = launch.getLaunchConfiguration();
		// The port is read from the launch configuration and falls back to 5101 when the attribute
		// is absent.
		int port = configuration.getAttribute(UV4CorePlugIn.ATTR_UV4_PORT, 5101);
		UV4Session session = new UV4Session(fGUIProxy, launch, fProject, fIProcess, fProcess, port);
		final UV4CDITarget target = session.getUV4Target();

		monitor.setTaskName("Connecting to uVision");
		// A failed connect throws out of here, before the session's debug start is attempted.
		if (!target.connect())
		{
			String error = "Cannot connect to µVision executable "; //$NON-NLS-1$
			error += "\n" + target.getLastError(); //$NON-NLS-1$
			abort(error, null);
		}
		monitor.worked(30);

		monitor.setTaskName("Starting debug session");
		Runnable startRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Written by the start thread and polled by the caller; the two flags are volatile.
				fInitialized = target.startDebug();
				// This is set only after fInitialized, so the poll loop sees the start result once
				// it sees completion.
				fStartCompleted = true;
			}
		};
		// startDebug can take a long while since it waits for a debug session to
		// be established, so start in separate thread so we can show results in
		// our progress monitor in the mean-time
		new Thread(startRunnable, "Starting UV4 debug session").start();
		// Keep updating the monitor progress while we wait for the session to
		// complete. Assume it takes 70 units worth of work. Note the 'while'
		// check exits the loop once the session has been created.
		boolean canceled = false;
		// Reserves 70 units for the start; with the 30 from connecting that gives 100 in total.
		int worked = 70;
		while (!fStartCompleted)
		{
			try
			{
				// Polls every half second, so cancellation is noticed within about 500 ms.
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				// An interrupt while waiting is treated like a cancel by the user.
				canceled = true;
			}
			// Check for completion first, before looking at cancellation.
			if (fStartCompleted)
			{ // This ends the while loop
				if (!fInitialized)
				{
					String message = target.getLastError();
					// A failed start still tears the target down before the error is thrown.
					session.forceTermination();
					abort(message, null);
				}
				break; // We're done, break out of the loop
			}
			// Now check for any cancellation of the creation process
			if (canceled || monitor.isCanceled())
			{
				session.forceTermination();
				// abort always throws, so the break after it is never reached.
				abort("Starting µVision debug session aborted\n", null);
				break;
			}
			// If user hasn't cancelled operation keep
			// incrementing our assumed progress until the operation completes
			if (worked > 2)
			{ // Keep the last two units until the session has started
				worked--;
				monitor.worked(1);
			}
		}
		// Reports whatever is left of the 70 units, so the monitor reaches its full total.
		monitor.worked(worked);
		monitor.done();
		return session;
	}

	protected void abort(String message, Throwable e) throws CoreException
	{
		throw new CoreException(new Status(IStatus.ERROR, UV4CorePlugIn.PLUGIN_ID, 0, message, e));
	}

}
