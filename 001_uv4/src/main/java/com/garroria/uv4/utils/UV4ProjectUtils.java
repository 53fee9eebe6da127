package com.garroria.uv4.utils;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.launcher.AxfLauncher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers on workspace projects for the UV4 plug-in.
 */
public class UV4ProjectUtils {
	public static final String[] EMPTY_INCLUDES = new String[0];

	/**
	 * Either project file format matches; when a folder holds both, findFiles' order decides which
	 * one is found.
	 */
	private static final String[] UVPROJ_EXTENSIONS = { "uvprojx", "uvproj" };
	private static final String[] APP_EXTENSIONS = { "axf", "elf", "hex" };

	/**
	 * File in the root of a DAVE project; its first non-blank line names the device.
	 */
	private static final String DAVE_FILE = ".dave";

	/**
	 * A Processor Expert project is an open project with a ProjectInfo.xml in its root.
	 */
	public static boolean isProcessorExpertProject(IProject project) {
		// isAccessible is false for a closed or missing project, so only open projects qualify.
		return project != null && project.isAccessible() && project.getFile("ProjectInfo.xml").exists();
	}

	/**
	 * Regenerates the UV4 project file uvprojName (project relative) from the project's
	 * ProjectInfo.xml, as the project wizard does, then refreshes the project. Runs as a job,
	 * since it is called while a resource delta is processed.
	 */
	public static void exportProcessorExpertProject(final IProject project, String uvprojName) {
		// Both locations are resolved in the caller's thread, before the job is scheduled; the job
		// only sees the strings.
		final String uvprojFile = project.getFile(uvprojName).getLocation().toOSString();
		final String xmlFile = project.getFile("ProjectInfo.xml").getLocation().toOSString();
		Job job = new Job("Exporting " + project.getName() + " to UV4 project") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Same arguments as the project wizard uses: -p names the project file, -i the
				// import XML.
				List<String> commandList = new ArrayList<String>();
				commandList.add("-p");
				commandList.add(uvprojFile);
				commandList.add("-i");
				commandList.add(xmlFile);
				try {
					int result = UV4PlugIn.runUVision(commandList, true);
					// The refresh also runs when UV4 fails, so any files it did write still show
					// up in the workspace.
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
					if (result != 0) {
						return new Status(IStatus.ERROR, UV4PlugIn.PLUGIN_ID, "Error creating UV4 project file '"
								+ uvprojFile + "' (" + result + ")");
					}
				} catch (CoreException e) {
					return e.getStatus();
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * Files below container whose extension is one of exts (ignoring case): each folder's own
	 * files before its subfolders. Empty for a null container.
	 */
	public static List<IFile> findFiles(IContainer container, String[] exts) {
		List<IFile> files = new ArrayList<IFile>();
		// A null exts list also gives an empty result instead of throwing.
		if (container == null || exts == null) {
			return files;
		}
		try {
			// If members() throws, whatever was already collected is returned, so an unreadable
			// subfolder only drops its own files.
			IResource[] members = container.members();
			for (IResource res : members) {
				if (res instanceof IFile && hasExtension(res, exts)) {
					files.add((IFile) res);
				}
			}
			// A second pass puts a folder's own files before its subfolders', so findFile prefers
			// root/a.axf over root/Debug/b.axf.
			for (IResource res : members) {
				if (res instanceof IContainer) {
					files.addAll(findFiles((IContainer) res, exts));
				}
			}
		} catch (CoreException e) {
		}
		return files;
	}

	/**
	 * The UV4 project file: res itself if it is one, else the first one below a container;
	 * null otherwise.
	 */
	public static IFile findUvprojFile(IResource res) {
		return findFile(res, UVPROJ_EXTENSIONS);
	}

	/**
	 * The application file (axf, elf, hex): res itself if it is one, else the first one below a
	 * container; null otherwise.
	 */
	public static IFile findAppFile(IResource res) {
		return findFile(res, APP_EXTENSIONS);
	}

	private static IFile findFile(IResource res, String[] exts) {
		if (res instanceof IFile) {
			// A file with another extension gives null; its folder is not searched.
			return hasExtension(res, exts) ? (IFile) res : null;
		}
		if (res instanceof IContainer) {
			List<IFile> files = findFiles((IContainer) res, exts);
			if (!files.isEmpty()) {
				return files.get(0);
			}
		}
		return null;
	}

	private static boolean hasExtension(IResource res, String[] exts) {
		// A name without an extension never matches.
		String ext = res.getFileExtension();
		if (ext != null) {
			for (String e : exts) {
				if (ext.equalsIgnoreCase(e)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A DAVE project is an open project with a .dave file in its root.
	 */
	public static boolean isDaveProject(IProject project) {
		return project != null && project.isAccessible() && project.getFile(DAVE_FILE).exists();
	}

	/**
	 * The device named by the first non-blank line of the DAVE project's .dave file, or null.
	 */
	public static String getDeviceFromDave(IProject project) {
		IPath location = project.getFile(DAVE_FILE).getLocation();
		try {
			// A missing or unreadable file, or bytes that are not valid UTF-8, end in the catch
			// and give null, as a file of blank lines does.
			for (String line : Files.readAllLines(location.toFile().toPath(), StandardCharsets.UTF_8)) {
				// Leading and trailing whitespace is not part of the device name.
				if (!line.trim().isEmpty()) {
					return line.trim();
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Creates the debug project file uvpdbgName in the plug-in state location for device and
	 * application app (given to UV4 relative to that file's folder). Errors are shown on shell.
	 */
	public static void createUvpdbg(Shell shell, String uvpdbgName, String device, String app) {
		File file = AxfLauncher.getUvpdbFile(uvpdbgName, true);
		IPath pApp = new Path(app);
		if (pApp.isAbsolute()) {
			// An absolute app path is made relative to the debug file's folder, e.g. C:/ws/a.axf
			// against C:/state gives ../ws/a.axf; a relative path is passed as it is.
			app = pApp.makeRelativeTo(new Path(file.getParentFile().getAbsolutePath())).toOSString();
		}

		List<String> commandList = new ArrayList<String>();
		commandList.add("-n");
		commandList.add(device);
		commandList.add("-p");
		commandList.add(file.getAbsolutePath());
		commandList.add("-a");
		commandList.add(app);

		String errorMessage = null;
		try {
			// A non-zero exit code and a CoreException end up in the same message box; nothing is
			// thrown to the caller.
			int result = UV4PlugIn.runUVision(commandList, true);
			if (result != 0) {
				errorMessage = "UV4 exited with code " + result;
			}
		} catch (CoreException e) {
			errorMessage = e.getMessage();
		}
		if (errorMessage != null) {
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Error creating debug options");
			messageBox.setMessage("Creating debug options failed:\n" + errorMessage);
			messageBox.open();
		}
	}

	/**
	 * The include paths of the active CDT configuration, or null for a project without one.
	 */
	public static String[] getIncludePathsFromProject(IProject project) {
		// false asks CDT for a read-only description, so nothing is written back to the project.
		ICProjectDescription projDescr = CoreModel.getDefault().getProjectDescription(project, false);
		if (projDescr == null) {
			return null;
		}
		ICConfigurationDescription confDescr = projDescr.getActiveConfiguration();
		if (confDescr == null) {
			return null;
		}
		// A LinkedHashSet keeps a path once when several languages list it, in first-seen order.
		Set<String> paths = new LinkedHashSet<String>();
		// Only the root folder's settings are read; includes set on a subfolder or a single file
		// are not seen.
		for (ICLanguageSetting setting : confDescr.getRootFolderDescription().getLanguageSettings()) {
			for (ICLanguageSettingEntry entry : setting.getSettingEntries(ICSettingEntry.INCLUDE_PATH)) {
				paths.add(entry.getValue());
			}
		}
		// With a zero-length array, toArray allocates one of the right size; a configuration
		// without includes gives an empty array, not null.
		return paths.toArray(EMPTY_INCLUDES);
	}
}
