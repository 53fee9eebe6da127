package com.garroria.uv4;

import com.garroria.uv4.core.IUV4SessionListener;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.core.IUV4guiProxy;
import com.garroria.uv4.utils.UV4ProjectUtils;
import com.garroria.uv4.utils.UV4ToolsIniReader;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UV4PlugIn extends AbstractUIPlugin implements IWorkbenchListener, IStartup {
	private ListenerList fUV4SessionListeners = new ListenerList() ;
	public final static String PLUGIN_ID = "com.garroria.uv4"; //$NON-NLS-1$
	// The shared instance.
	private static UV4PlugIn plugin;
	/** the gui proxy instance provided by the target launch */
	private IUV4guiProxy fGUIProxy = null ;

	/**
	 * Resource change listener and change event visitor:
	 *
	 * If a Processor Expert project is registered for auto export,
	 * this listener will be notified when its ProjectInfo.xml is
	 * added or changed. Then the project will be automatically
	 * re-exported to its registered uvprojx file.
	 */
	 private IResourceChangeListener fResourceChangeListener = null ;
	 private IResourceDeltaVisitor fResourceDeltaVisitor = null ;

	// The list of all projects (name -> uvprojx file) that should be automatically re-exported when modified
	private Map <String, String>fAutoExportedProjects = new HashMap <String,String>();

	/**
	 * resource change save participant used to save info about listened projects
	 *
	 * to restore resource change on re-start
	 */
	private class UV4SaveParticipant implements ISaveParticipant {

		public void prepareToSave(ISaveContext context) throws CoreException {
		}

		/**
		 * Asking for a delta only when the map was written lets start() replay missed resource
		 * changes on the next launch.
		 */
		public void saving(ISaveContext context) throws CoreException {
			if (writeAutoExportedProjectsMap())
				context.needDelta();
		}

		public void rollback(ISaveContext context) {
		}

		public void doneSaving(ISaveContext context) {
		}
	}

	// Visitor class to process the changed resource(s)
	private class UV4ResourceDeltaVisitor implements IResourceDeltaVisitor {
		/**
		 * Only CHANGED and ADDED deltas are looked at; anything else stops descent.
		 */
		public boolean visit(IResourceDelta delta) {
			int kind = delta.getKind();

			switch (kind) {
			case IResourceDelta.CHANGED:
			case IResourceDelta.ADDED:
				IResource res = delta.getResource();
				if (res == null) {
					return false;
				}

				// The workspace root must be descended so its project children are visited.
				if (res.getType() == IResource.ROOT)
					return true ; // continue for projects

				IProject project = res.getProject();
				String projectName = project.getName();
				if (res.getType() == IResource.PROJECT) {
					// Children are visited only for Processor Expert projects that are registered
					// in fAutoExportedProjects.
					if (!UV4ProjectUtils.isProcessorExpertProject( project ) )
						return false;

					if (fAutoExportedProjects.containsKey(projectName) == false) {
						return false;
					}
					return true;
				} else if (res.getType() == IResource.FILE ) {
					String name = res.getName();
					// The file name check ignores case, and a match re-exports the whole project
					// to its registered uvprojx file.
					if (name.equalsIgnoreCase("ProjectInfo.xml")) {
						// Processor Expert Project has been changed. Update uvprojx project
						UV4ProjectUtils.exportProcessorExpertProject(project, fAutoExportedProjects.get(projectName));
					}
				}
				break;
			}
			// Files and any other resources return false, so folders below a project are not
			// descended; only ProjectInfo.xml directly under the project root is seen.
			return false; // stop further visits

		}
	};

	/**
	 * The constructor.
	 */
	public UV4PlugIn() {
		fResourceChangeListener = null;
		fResourceDeltaVisitor = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static UV4PlugIn getDefault() {
		return plugin;
	}

	public void earlyStartup() {}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		IWorkbench wb = PlatformUI.getWorkbench();
		wb.addWorkbenchListener(this);

		//  Read map of projects being re-exported upon modification
		ISaveParticipant saveParticipant = new UV4SaveParticipant();
		// A non-null saved state means this participant was registered in an earlier session.
		ISavedState lastState = ResourcesPlugin.getWorkspace().addSaveParticipant(PLUGIN_ID, saveParticipant);
		if (lastState != null) {
			if (readAutoExportedProjectsMap()) {
				// We are restarting after delta save. pickup delta events
				ensureResourceChangeListener(IResourceChangeEvent.POST_BUILD);
				lastState.processResourceChangeEvents(fResourceChangeListener);
				// switch the listener to standard post-change mode
				IWorkspace ws = ResourcesPlugin.getWorkspace();
				ws.removeResourceChangeListener(fResourceChangeListener);
				ensureResourceChangeListener(IResourceChangeEvent.POST_CHANGE);
			}
		}
	}


	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// A workspace save after this point must not call the participant: it needs the plug-in.
		// Nor may resource changes or the workbench call its listeners.
		ResourcesPlugin.getWorkspace().removeSaveParticipant(PLUGIN_ID);
		if (fResourceChangeListener != null)
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(fResourceChangeListener);
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().removeWorkbenchListener(this);
		// Cleared before super.stop, so getDefault() returns null from here on and the static fire
		// and proxy helpers become no-ops.
		plugin = null;
		removeSessionListeners();

		super.stop(context);
	}


	/**
	 * Add a uv4 project name and its corresponding uvprojx file to the
	 * Map fAutoExportedProjects. So this project will be automatically
	 * re-exported whenever it is detected a change in its resources.
	 * @param projectName
	 * @param uvprojFile
	 */
	public void addProjectToAutoExport(String projectName, String uvprojFile) {
		if (projectName == null || projectName.isEmpty()) {
			return;  // error
		}
		if (uvprojFile == null || uvprojFile.isEmpty()) {
			return;  // error
		}

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(projectName);
		// Only Processor Expert projects are registered; other names are silently ignored.
		if (UV4ProjectUtils.isProcessorExpertProject(project) == false ) {
			return;   // not a Processor Expert Project
		}

		fAutoExportedProjects.put(project.getName(),uvprojFile);

		/*
		 * Create Eclipse listener with the post change flag set.
		 *
		 * This assures that the listener is called only after
		 * notification has been sent out regarding resource changes
		 *
		 * All resource changes of any type are notified.
		 */
		// Ensure resource change listener was added
		ensureResourceChangeListener(IResourceChangeEvent.POST_CHANGE);
		return;
	}

	/***
	 * Check if a project is automatically re-exported to a uv4 project
	 * @param projectName
	 * @return true if the project is automatically re-exported
	 */
	public boolean isProjectAutoExported(String projectName) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(projectName);
		if (UV4ProjectUtils.isProcessorExpertProject(project) == false ) {
			return false;   // not a Processor Expert Project
		}

		return fAutoExportedProjects.containsKey(project.getName());
	}

	/**
	 * Remove an automatically re-exported project from the auto-export list
	 * @param projectName
	 */
	public void removeProjectFromAutoExport(String projectName) {
		// no leading / is allowed
		if (projectName.startsWith("/")) {
			projectName = projectName.substring(1);
		}

		if (fAutoExportedProjects.containsKey(projectName) == false) {
			return;
		}

		fAutoExportedProjects.remove(projectName);

		// The listener is unregistered when the map empties but the field is kept, so a later
		// addProjectToAutoExport registers the same instance again.
		if (fAutoExportedProjects.isEmpty() && (fResourceChangeListener != null)) {
			// we have removed last element
		    IWorkspace ws = ResourcesPlugin.getWorkspace();
			ws.removeResourceChangeListener(fResourceChangeListener);
		}

		return;
	}


	/**
	 * Read saved Map, containing list of all Projects exported
	 * to a uvprojx project and should be processed in the
	 * Delta visitor
	 * @return true if there were elements read from the file
	 */
	public boolean readAutoExportedProjectsMap() {
		String filename = getUV4StateLocationFilePath("autoExport.ini");
		UV4ToolsIniReader iniReader = new UV4ToolsIniReader(filename);

		// The map is cleared first, so a failed or empty read leaves no stale entries.
		fAutoExportedProjects.clear();
		if (iniReader.read()) {
			// add all read properties to autoexported list
			fAutoExportedProjects.putAll(iniReader.getPropertiesAsMap());
			// check if successful
			return ((fAutoExportedProjects.isEmpty() == false));
		}
		return false;
	}

	/**
	 * Write Map, containing list of all Projects exported
	 * to a uvprojx project and should be processed in the
	 * Delta visitor
	 * @return  true if write is successful
	 */
	public boolean writeAutoExportedProjectsMap() {
		String filename = getUV4StateLocationFilePath("autoExport.ini");

		// An empty map is stored as no file, so the next start reads nothing and adds no listener.
		if (fAutoExportedProjects.isEmpty()) {
			// delete the file
			File file = new File(filename);
			if (file.exists()) {
				file.delete();
			}
			return true;
		}

		UV4ToolsIniReader iniReader = new UV4ToolsIniReader(filename);
		iniReader.setPropertiesFromMap(fAutoExportedProjects);
		return iniReader.write();
	}


	/**
	 * helper function to add the resource change and visit delta listeners,
	 * if needed.
	 */
	private void ensureResourceChangeListener(int eventMask) {
		// The visitor and listener are created once and reused; each call registers the listener
		// again with the given event mask.
		if (fResourceDeltaVisitor == null) {
			// First project being stored, creation the Visitor
			fResourceDeltaVisitor = new UV4ResourceDeltaVisitor( );
		}

		if (fResourceChangeListener == null) {
			fResourceChangeListener = new IResourceChangeListener() {
				public void resourceChanged(IResourceChangeEvent event) {
					// no fAutoExportedProjects, no events
					if (fAutoExportedProjects.isEmpty())
						return ;

					IResourceDelta delta = event.getDelta();
					if (delta == null) {
						return;
					}

					try {
						delta.accept(fResourceDeltaVisitor);
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			};
		}
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		ws.addResourceChangeListener( fResourceChangeListener, eventMask);
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}


	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		reg.put("ScrollLock.gif", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/ScrollLock.gif")); // $NON-NLS-1$
		reg.put("ScrollLockD.gif", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/ScrollLockD.gif")); // $NON-NLS-1$
		reg.put("Connection.gif", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/Connection.gif")); // $NON-NLS-1$
		reg.put("UV4.ico", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/uv4.ico")); // $NON-NLS-1$
		reg.put("UV4.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/uv4.png")); // $NON-NLS-1$
		reg.put("UV4_32.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/uv4_32x32.png")); // $NON-NLS-1$
		reg.put("UV4C.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/uv4C.png")); // $NON-NLS-1$
		reg.put("UV4Cmd.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/uv4Cmd.png")); // $NON-NLS-1$

		reg.put("SerialWindow.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/SerialWindow.png")); // $NON-NLS-1$
		reg.put("SystemViewer.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/SystemViewer.png")); // $NON-NLS-1$
		reg.put("ToolBox.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/ToolBox.png")); // $NON-NLS-1$
		reg.put("LogicAnalyser.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/LogicAnalyser.png")); // $NON-NLS-1$
		reg.put("Filter.png", imageDescriptorFromPlugin(PLUGIN_ID,
				"icons/Filter.png")); // $NON-NLS-1$


		super.initializeImageRegistry(reg);

	}

	/**
	 * Get image associated with an image descriptor
	 *
	 * @return Image
	 */
	public static Image getImage(String name) {
		return getDefault().getImageRegistry().get(name);
	}

	public static int runUVision( List<String> commandList, boolean waitForReturn) throws CoreException {
		int result = -1; // error

		IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
		// getString returns an empty string rather than null for an unset key, and new File("")
		// does not exist, so that case fails at the existence check.
		String path = store.getString("com.garroria.uv4.UV4ExePath");
		if ( path == null )
			abort("\u00b5Vision executable location unspecified. Check \u00b5Vision preferences." , null);

		File exe = new File(path);
		if ( !exe.exists() ) {
			String msg = "Specified \u00b5Vision executable '" ;
			msg += path;
			msg += "' does not exist." ;
			abort(msg, null);
		}

		// The executable path is inserted at index 0 of the caller's list, changing it in place; a
		// list reused across calls gains another path at the front each time.
		commandList.add(0, path) ;
		String[] commandLine = new String[ commandList.size() ];
		commandLine = commandList.toArray(commandLine);

		try {
			Process process = Runtime.getRuntime().exec(commandLine);

			if ( process != null ) {
				if ( waitForReturn ) {
					process.waitFor();
					result = process.exitValue() ;
				}
				else {
					// When not waiting, 0 only means the process started; -1 is returned only if
					// exec returns null.
					result = 0 ;
				}
			}
		} catch (IOException e) {
			abort("Error launching UV4.exe", e);
		} catch (InterruptedException e) {
			abort("Error launching UV4.exe", e);
		}
		return result ;
	}

	public static IUV4guiProxy getGUIProxy() {
		if ( getDefault() != null)
			return getDefault().fGUIProxy ;
		return null ;
	}

	/**
	 * A non-null proxy fires SESSION_STARTED and null fires SESSION_COMPLETED; listeners see these
	 * plain int codes.
	 */
	public void setGUIProxy(IUV4guiProxy proxy) {
		this.fGUIProxy = proxy;
		if ( fGUIProxy != null)
			fireSessionEvent(IUV4SessionListener.SESSION_STARTED);
		else
			fireSessionEvent(IUV4SessionListener.SESSION_COMPLETED);
	}

	public static IUV4Target getUV4Target() {
		IUV4guiProxy guiProxy = getGUIProxy () ;
		if ( guiProxy != null)
			return guiProxy.getTarget() ;
		return null ;
	}

	/*****************************************
	 * IUV4SessionListener related code
	 ****************************************/
	public void addSessionListener( IUV4SessionListener listener) {
		fUV4SessionListeners.add(listener);
	}

	public void removeSessionListener(IUV4SessionListener listener) {
		fUV4SessionListeners.remove(listener) ;
	}

	public void removeSessionListeners() {
		fUV4SessionListeners.clear();
	}

	private void doFireSessionEvent(final int event) {
		Object[] listeners = fUV4SessionListeners.getListeners() ;
		for ( Object obj : listeners) {
			final IUV4SessionListener listener = (IUV4SessionListener) obj;
			try {
				listener.handleUV4SessionEvent(event);
			} catch (Exception e) {
				// A listener that throws is dropped so it cannot break the notification of later
				// ones; getListeners returns an array, so removing during the loop is allowed.
				removeSessionListener(listener);
			}
		}
	}

	public static void fireSessionEvent(final int event) {
		if (getDefault() != null) {
			getDefault().doFireSessionEvent(event) ;
		}
	}

	/*****************************************
	 * returns path to a plug-in specific directory within
	 * the Eclipse workspace metadata
	 */
	public static String getUV4StateLocationPath() {
		// ".metadata\.plugins\com.garroria.uv4"
		UV4PlugIn plugin = UV4PlugIn.getDefault(); // Get your plugin
		// Throws NullPointerException if the plug-in is not started, since getDefault() is then
		// null.
		IPath stateLoc = plugin.getStateLocation(); // An IPath

		return stateLoc.toString();
	}

	public static String getUV4StateLocationFilePath(String relativeFileName) {
		return getUV4StateLocationPath() + "/" + relativeFileName;
	}


	/*****************************************
	 * returns file object within the Eclipse workspace
	 * metadata.
	 *
	 * The file may not exist.
	 */
	public static File getUV4StateLocationFile(String relativeFileName) {
		String fileName = getUV4StateLocationFilePath( relativeFileName );
		return new File(fileName);
	}

	public static boolean existsUV4StateLocationFile(String relativeFileName) {
		File file = getUV4StateLocationFile( relativeFileName );
		return file.exists();
	}

	/*****************************************
	 * does create all directories within an Eclipse
	 * workspace required for the input relative file name
	 *
	 * returns
	 *    the file object for the input relative file name
	 */
	public static File createUV4StateLocationDirsForFile(String relativeFileName) {
		File file = getUV4StateLocationFile( relativeFileName );
		if (file.exists() == false) {
			// create all necessary directories
			File dir = file.getParentFile();
			dir.mkdirs();
		}
		return file;
	}

	/**
	 * create all necessary directories for the file within
	 * the Eclipse workspace metadata
	 *
	 * then also create an new empty file inside those
	 * directories for the relative file name
	 *
	 * returns
	 *    the created file object of the created new empty file
	 */
	public static File createUV4StateLocationFile(String relativeFileName) throws CoreException {
		File file = createUV4StateLocationDirsForFile(relativeFileName);
		if (file.exists() == false) {
			// create the new empty file
			try {
				file.createNewFile();
			} catch (IOException e) {
				abort("Error creating file", e);
			}
		}
		return file;
	}

	/**
	 * making a unique relative file name inside the Eclipse workspace metadata directory
	 * begins with input relative pathm input base name and optional input extension
	 *
	 * returns
	 *    the unique new file name
	 */
	public static String getUniqueUV4StateLocationRelativePath(String path, String name, String ext) {
		// find an unused relativeFileName
		String relativePath = null;

		int i = 0 ;
		// Tries name_0, name_1, and so on until no file exists; for example "logs", "run", "txt"
		// gives "logs/run_0.txt" first. The name is only reserved once a file is created.
		while(true) {
			String uniqueName = name + "_" + String.valueOf(i) ;
			// prepare the relative path
			relativePath = path + "/" + uniqueName ;
			if (ext != null && !ext.isEmpty() ) {
				relativePath += "." + ext ;
			}
			File file = getUV4StateLocationFile(relativePath);
			if ((file == null) || (file.exists() == false) ) break ;
			i++;
		}
		return relativePath;
	}

	/**
	 * throw a CoreException with an error status.
	 *
	 * @param message
	 *            Error message
	 * @param exception
	 *            Cause of error
	 * @throws CoreException
	 */
	private static void abort(String message, Throwable exception) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, 0, message, exception));
	}


	/****************************************
	 * IWorkbenchListener / IStartup
	 ****************************************/
	// enable workbench to query / re-query for a shutdown
	public boolean preShutdown(IWorkbench workbench, boolean forced) {
		return true;
	}

	public void postShutdown(IWorkbench workbench) {
		// The target is terminated and listeners cleared after the workbench has shut down.
		UVSCWrapper.AboutToTerminate();
		if (getUV4Target() != null)
			getUV4Target().terminated();
		removeSessionListeners();
	};

}
