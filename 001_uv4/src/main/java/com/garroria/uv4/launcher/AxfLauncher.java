/*
 * Extends the uVision launcher so that the project file comes from a .uvpdbg file in the plug-in
 * state location, and an optional application file is passed with -a. getCommandLine resolves the
 * application inside the launch project, or the workspace root if no project is set. It then
 * writes the application path relative to the directory that holds the .uvpdbg file.
 * getUvprojFilePath replaces the base lookup with that state-location file.
 */
package com.garroria.uv4.launcher;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.UV4CorePlugIn;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;

public class AxfLauncher extends UV4Launcher {
	/**
	 * Creates the commandLine to be used to launch the application with elf
	 * 
	 * @throws CoreException
	 */
	@Override
	protected List<String> getCommandLine(ILaunchConfiguration configuration, String mode) throws CoreException {
		List<String> commandList = super.getCommandLine(configuration, mode);
		String axfFile = configuration.getAttribute(UV4CorePlugIn.ATTR_AXF_PROGRAM, "");
		if(axfFile != null && !axfFile.isEmpty()) {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace()
					.getRoot();
			String proj = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");
			// With no project attribute, the application path is resolved against the workspace
			// root, so it must then start with a project segment.
			IContainer container = root;
			if(proj != null && !proj.isEmpty()) {
				final IProject project = root.getProject(proj);
				if(project != null) {
					container = project;
				}
			}


			IFile file = container.getFile(new Path(axfFile));
			if(!file.exists()) {
				// abort always throws, so a missing application file stops the command line from
				// being built.
				abort("Specified application file " + axfFile + " does not exist.", null);	
			}
			
			File fileUvpdbg = getUvpdbFile(configuration);
			if (fileUvpdbg == null) {
				abort("Target options are not configured", null);
			}
			// The application path is made relative to this directory. For example, a .uvpdbg at
			// /s/cfg/a.uvpdbg and an application at /w/p/out/a.axf give ../../w/p/out/a.axf.
			Path pUvpdbg = new Path(fileUvpdbg.getParentFile().getAbsolutePath());

			IPath pApp = file.getLocation();
			IPath pRelApp = pApp.makeRelativeTo(pUvpdbg);

			String application = pRelApp.toOSString();
			
			commandList.add("-a"); // specify an axf file to load at startup
			commandList.add(application);
		}
		return commandList;
	}

	@Override
	protected String getUvprojFilePath(ILaunchConfiguration configuration)
			throws CoreException {
		File file = getUvpdbFile(configuration);
		// A null result means there is no stored file name, and the base getCommandLine then adds
		// no -p option.
		if(file == null) {
			return null;
		}
		String uvprojFile = file.getAbsolutePath();
		if (!file.exists()) {
			abort("Target options are not configured", null);
		}
		
		return uvprojFile;
	}

	/**
	 * For example, a configuration named "Board" gives "Board.uvpdbg".
	 */
	public static String getDefaultUvpdbgName(ILaunchConfiguration configuration)
			throws CoreException {
		return configuration.getName()
				+ ".uvpdbg";
	}

	public static File getUvpdbFile(ILaunchConfiguration configuration)
			throws CoreException {
		String uvpdbg = configuration.getAttribute(
				UV4CorePlugIn.ATTR_UVPROJ_FILE, "");
		// Reading a configuration never creates directories. Only the two-argument call with
		// createDirs true does.
		return getUvpdbFile(uvpdbg, false);
	}

	public static File getUvpdbFile(String uvpdbg, boolean createDirs) {
		File file = null;
		// A null or empty name gives null without touching the state location.
		if (uvpdbg != null && !uvpdbg.isEmpty()) {
			if (createDirs) {
				file = UV4PlugIn.createUV4StateLocationDirsForFile(uvpdbg);
			} else {
				file = UV4PlugIn.getUV4StateLocationFile(uvpdbg);
			}
		}
		return file;
	}
}
