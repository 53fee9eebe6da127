/*
 * Launch delegate that starts the uVision executable and then, depending on the mode, leaves it
 * running ("run"), attaches a debug session ("debug") or drives a flash download ("uv4flash").
 * launch refuses debug and flash while another UV4 target is active. It then resolves the project,
 * builds the arguments through the overridable getCommandLine and getUvprojFilePath, runs them and
 * registers the process with the launch. Debug and flash then connect through the UV4 core classes
 * on a 100-unit progress monitor. Every failure is raised as a CoreException by abort.
 */
package com.garroria.uv4.launcher;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.UV4guiProxy;
import com.garroria.uv4.core.UV4CorePlugIn;
import com.garroria.uv4.core.UV4DebugTarget;
import com.garroria.uv4.core.cdi.UV4Debugger;
import com.garroria.uv4.core.cdi.UV4Session;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.core.flash.UV4FlashTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.launch.LaunchUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Launches uVision applications.
 */
public class UV4Launcher implements ILaunchConfigurationDelegate {

	/**
	 * Launches the given configuration
	 * 
	 * @param mode
	 *            run mode
	 * @param launch
	 *            launch
	 * @param monitor
	 *            progress monitor
	 * @throws CoreException
	 *             if launch fails
	 */
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// Debug session and flash download not allowed in parallel.
		// Currently a debug session or a flash download is in progress.
		if((mode.equals(ILaunchManager.DEBUG_MODE) || mode.equals("uv4flash")) &&
			(UV4PlugIn.getUV4Target() != null)) {
			
			String message = "Cannot launch uVision session\n";
			message += "Another debug session or flash download is still running\n";
			abort(message, null);
			return;
		}
		
		// Look up the project in the workspace
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace()
				.getRoot();
		String projectName = configuration.getAttribute(
				"org.eclipse.cdt.launch.PROJECT_ATTR", "");
		final IProject project = root.getProject(projectName);
		
		if (project == null) {
			String message = "Project '" + projectName
					+ "' is not found in this workspace";
			abort(message, null);
			return;
		}		

		// Start uVision
		List<String> commandList = getCommandLine(configuration, mode);
		// Element 0 is always the executable path, which getCommandLine adds first. It is used as
		// the process label.
		String path = commandList.get(0);
		
		String[] commandLine = commandList
				.toArray(new String[commandList.size()]);

		// The process is started with no working directory set.
		Process process = DebugPlugin.exec(commandLine, null);
		IProcess iprocess = DebugPlugin.newProcess(launch, process, path);
		
		// Run mode only starts uVision. No connection is made, and the command line has no port or
		// -j2.
		if(mode.equals(ILaunchManager.RUN_MODE)){
			return;
		}

		// The 100 units are split as 10 for connecting and 90 for the download.
		SubMonitor submonitor = SubMonitor.convert(monitor, 100);

		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			startDebugSession(configuration, launch, project, process, iprocess, path, submonitor);
		}
		else if (mode.equals("uv4flash")) {
			startFlashDownload(configuration, launch, iprocess, path, submonitor);
		}
	}

	private void startDebugSession(ILaunchConfiguration configuration,
			ILaunch launch, final IProject project, Process process,
			IProcess iprocess, String path, IProgressMonitor monitor)
			throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace()
				.getRoot();
		// Create output console.
		UV4guiProxy guiProxy = new UV4guiProxy(configuration, launch);
		guiProxy.openOutputConsole();

		// Perform debugger attach.
		UV4Debugger debugger = new UV4Debugger(iprocess, process, guiProxy, project);
		UV4Session session = null;
		try {
			// If creation fails, abort throws, so session is not null below.
			session = debugger.createUV4Session(launch, monitor);
		} catch (CoreException e) {
			String message = "Cannot start \u00b5Vision debug session\n";
			if(e != null && e.getMessage() != null) {
				message += e.getMessage();
			}
			abort(message, e);

		} catch (UnsatisfiedLinkError e) {
			// UnsatisfiedLinkError comes from the native wrapper library failing to load, and is
			// reported as a launch error.
			String msg = "UVSCWrapper.dll failed to load. \n" + e;
			abort(msg, e);
		}

		IBinaryParser.IBinaryObject axf = null;
		// For example, target "Flash" and application C:\w\p\out\a.axf with workspace C:\w give
		// the label "UV4: Flash [p\out\a.axf]".
		String label = "UV4";
		UV4CDITarget target = session.getUV4Target();
		String sTargetName = target.getTargetName();
		if (sTargetName != null && !sTargetName.isEmpty()) {
			label += ": " + sTargetName;
		}
		String sApplication = target.getApplication();
		if (sApplication != null && !sApplication.isEmpty()) {
			IPath axfPath = new Path(sApplication);
			if (axfPath != null && axfPath.isAbsolute()) {
				sApplication = axfPath.makeRelativeTo(
						root.getLocation()).toOSString();
				IPath relAxfPath = new Path(sApplication);
				// If the path shares no root with the workspace, it stays absolute, so only the
				// file name is shown.
				if (relAxfPath.isAbsolute()) {
					sApplication = relAxfPath.lastSegment();
				}
			}
			try {
				if (axfPath != null) {
					// The binary is looked up with the original absolute path, not the shortened
					// label text.
					axf = LaunchUtils.getBinary(project, axfPath);	
				}
			} catch (ClassCastException e) {
				// If the binary cannot be read, the session goes on without symbol data.
				axf = null;
			}
			if (sApplication != null) {
				label += " [" + sApplication + "]";
			}
		}
		// Finalize startup: create the debug target and install deferred breakpoints.
		try {
			ICDITarget[] targets = session.getTargets();
			// Only the first CDI target of the session is used.
			UV4DebugTarget.newDebugTarget(
				launch, project, targets[0], label, iprocess, axf,
				true, false, null, false
			);
			target.installDeferredBreakpoints();
		} catch (Exception e) {
			// The session is terminated before aborting so that it does not stay attached after a
			// failed setup.
			session.forceTermination();
			abort("Initialization of \u00b5Vision debug session failed", e);
		}
	}

	private void startFlashDownload(ILaunchConfiguration configuration, ILaunch launch,
			IProcess iprocess, String path, IProgressMonitor monitor) throws CoreException {
		monitor.setTaskName("Connecting to uVision");

		UV4FlashTarget target = null;
		
		UV4guiProxy guiProxy = new UV4guiProxy(configuration, launch);
		// The default port 5101 matches the one that getCommandLine passes with -s.
		int port = configuration.getAttribute(UV4CorePlugIn.ATTR_UV4_PORT, 5101);		
		
		try {
			target = new UV4FlashTarget(guiProxy, iprocess, port);
			// The target joins the launch before connecting, so it belongs to the launch even if
			// connect fails.
			launch.addDebugTarget(target);
			
			if (!target.connect()) {
				abort("Cannot connect to \u00b5Vision executable " + path, null);
			}
		} catch (UnsatisfiedLinkError e) {
			String msg = "UVSCWrapper.dll failed to load. \n" + e;
			abort(msg, e);
		}
		
		monitor.worked(10);
		
		monitor.setTaskName("Flash download");
		target.flashDownload();
		
		// worked is the part of the 90 units not yet reported. Each 500 ms poll reports one unit
		// while more than 2 remain, and the rest is reported on completion, so the total is always
		// 90. For example, completing after 5 polls reports 5 units, then 85.
		int worked = 90;
		boolean canceled = false;
		while(true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupted sleep counts as a cancel.
				canceled = true;
			}
			if(target.isCompleted()) {
				break;
			}
			if(canceled || monitor.isCanceled() || target.isTerminated()) {
				// On cancel or termination, the target is stopped and abort throws with the
				// target's last error, which ends the loop.
				target.terminate();
				String message = "Flash download failed"; 
				message += "\n" + target.getLastError();
				abort(message, null);
			}
			if(worked > 2) {
				worked--;
				monitor.worked(1);
			}
		}
		monitor.worked(worked);
	}

	/**
	 * Always throws, with error severity, the plug-in id and code 0.
	 */
	protected void abort(String message, Throwable e) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, UV4PlugIn.PLUGIN_ID,
				0, message, e));
	}

	/**
	 * Creates the commandLine to be used to launch the application
	 * 
	 * @throws CoreException
	 */
	protected List<String> getCommandLine(
			ILaunchConfiguration configuration, String mode)
			throws CoreException {
		IPreferenceStore store = UV4PlugIn.getDefault()
				.getPreferenceStore();
		List<String> commandList = new ArrayList<String>();
		String path = store
				.getString("com.garroria.uv4.UV4ExePath");
		if (path == null) {
			abort("UV4 executable location unspecified. Check \u00b5Vision preferences.",
					null);
		}

		// If the preference is unset, the store gives an empty string, which fails this exists
		// check.
		File exe = new File(path);
		if (!exe.exists()) {
			abort("Specified \u00b5Vision executable " + path + " does not exist.",
					null);
		}
		// The executable must stay first, because launch reads element 0 as the process label.
		commandList.add(path);

		// -p specify a project file to load at startup
		String uvprojFile = getUvprojFilePath(configuration);
		if (uvprojFile != null && !uvprojFile.isEmpty()) {
			commandList.add("-p");
			commandList.add(uvprojFile);
		}
		
		// -t specify a target in a multiple target project
		String currentTarget = configuration.getAttribute(
				UV4CorePlugIn.ATTR_CURRENT_TARGET, "");
		if (currentTarget != null && !currentTarget.isEmpty()) {
			commandList.add("-t");
			commandList.add(currentTarget);
		}

		// -s specify the command port
		int port = configuration.getAttribute(
				UV4CorePlugIn.ATTR_UV4_PORT, 5101);
		// The command port and -j2 are only added for debug and flash, which connect to uVision
		// afterwards.
		if(! mode.equals(ILaunchManager.RUN_MODE)) {
			// A negative port leaves out -s. For example, port 5101 gives the single argument
			// "-s5101".
			if (port >= 0) {
				String sPort = "-s" + port;
				commandList.add(sPort);
			}

			// -j2 = load application at startup and start debugging
			commandList.add("-j2");
		}
		return commandList;
	}

	protected String getUvprojFilePath(ILaunchConfiguration configuration)
			throws CoreException {
		String uvprojFile = configuration.getAttribute(
				UV4CorePlugIn.ATTR_UVPROJ_FILE, "");
		if (uvprojFile != null && !uvprojFile.isEmpty()) {

			String projectName = configuration.getAttribute(
					"org.eclipse.cdt.launch.PROJECT_ATTR", "");
			if (projectName != null) {
				// The stored file is relative to the project. For example, project "Blinky" and
				// "Blinky.uvprojx" form the workspace path "Blinky/Blinky.uvprojx", which is then
				// turned into an OS location.
				uvprojFile = projectName + "/" + uvprojFile;
			}
			IFile file = ResourcesPlugin.getWorkspace().getRoot()
					.getFile(new Path(uvprojFile));
			// The location is computed before the exists check, so the error message shows the
			// file-system path.
			uvprojFile = file.getLocation().toOSString();
			if (!file.exists()) {
				abort("Specified \u00b5Vision file " + uvprojFile
						+ " does not exist.", null);
			}
		}
		return uvprojFile;
	}

	/**
	 * Appends _1, _2 and so on until no configuration name matches, ignoring case. For example,
	 * with "Board" and "board_1" present, "Board" gives "Board_2". If the configurations cannot be
	 * listed, the base name is returned unchanged.
	 */
	static public String getUniqueConfigurationName(String baseName) {
		String uniqueName = baseName;
		ILaunchManager launchManager = DebugPlugin.getDefault()
				.getLaunchManager();

		try {
			ILaunchConfiguration[] configurations = launchManager
					.getLaunchConfigurations();

			boolean bUnique = false;
			int j = 1;
			while (bUnique == false) {
				bUnique = true;
				for (int i = 0; i < configurations.length; ++i) {
					ILaunchConfiguration config = configurations[i];
					if (config.getName().equalsIgnoreCase(uniqueName)) {
						bUnique = false;
						break;
					}
				}
				if (bUnique == true) {
					break;
				}
				uniqueName = baseName + "_" + String.valueOf(j);
				j++;
			}

		} catch (CoreException e) {
			e.printStackTrace();
		}
		return uniqueName;
	}

	/**
	 * Returns the first configuration whose name matches ignoring case, or null if none matches or
	 * listing fails.
	 */
	public static ILaunchConfiguration getConfiguration(String configName) {
		ILaunchManager launchManager = DebugPlugin.getDefault()
				.getLaunchManager();
		try {
			ILaunchConfiguration[] configurations = launchManager
					.getLaunchConfigurations();

			for (int i = 0; i < configurations.length; ++i) {
				ILaunchConfiguration config = configurations[i];
				if (config.getName().equalsIgnoreCase(configName)) {
					return config;
				}
			}

		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}
}
