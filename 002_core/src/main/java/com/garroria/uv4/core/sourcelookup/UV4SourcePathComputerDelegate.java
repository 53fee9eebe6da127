/*
 * Builds the ordered list of source containers for a UV4 launch configuration. Workspace folders
 * that directly hold source files come first, found by a recursive scan rooted at a folder derived
 * from the program or project file. The whole project follows when that root is narrower, then
 * absolute paths, then MDK include directories under the install path. findSourceContainers and
 * isSourceFile do the scan, matching SOURCE_EXTENSIONS case-insensitively, and list order decides
 * which match the director finds first.
 */
package com.garroria.uv4.core.sourcelookup;

import com.garroria.uv4.core.UV4CorePlugIn;
import com.garroria.uv4.uvsc.UVSCPlugIn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.sourcelookup.AbsolutePathSourceContainer;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.DirectorySourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;

@SuppressWarnings("restriction")
public class UV4SourcePathComputerDelegate implements ISourcePathComputerDelegate {
	@Override
	public ISourceContainer[] computeSourceContainers(
			ILaunchConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {

	    List<ISourceContainer> sourceContainers = new ArrayList<ISourceContainer>();

		ILaunchConfigurationType type = configuration.getType();		
		String program = null;
		int nDepth = 0;
		// The AXF launcher scans from the parent of the program's folder (depth 2), others from
		// the project file's own folder (depth 1); e.g. "out/bin/app.axf" gives out/bin, then the
		// loop steps once to out.
		if (type.getIdentifier().equals("com.garroria.uv4.axflauncher")) {
			program = configuration.getAttribute(UV4CorePlugIn.ATTR_AXF_PROGRAM, (String) null);
			nDepth = 2;
		}		
		else {
			program = configuration.getAttribute(UV4CorePlugIn.ATTR_UVPROJ_FILE, (String) null);
			nDepth = 1;
		}
	    // Without a project name no workspace containers are added, only absolute paths and MDK
	    // directories.
	    String projectName = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", (String) null);
	    
	    if (projectName != null) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (project != null) {
				IContainer folderContainer = null;
				if (nDepth > 0 && program != null && !program.isEmpty()) {
					// Walk up from the folder of the program or project file
					IFile file = project.getFile(program);

					folderContainer = file.getParent();
					// Starts at 1 because the first level is already taken by the file's parent;
					// stops at the project root, also when the file lies directly in it.
					for (int i=1; i<nDepth && !project.equals(folderContainer); i++) {
						folderContainer = folderContainer.getParent();
						if (folderContainer == null || folderContainer == project)
							break;
					}
				}
				
				// Without a depth or a file, or when walking up ran out of parents, the whole project
				// is searched.
				if (folderContainer==null)
					folderContainer = project;
				
				// Source folders
			    List<IContainer> folders = findSourceContainers(folderContainer);
			    for (IContainer folder : folders) {
			    	// Subfolders are not searched here because the recursive scan already adds
			    	// each source-bearing subfolder on its own.
			    	sourceContainers.add(new FolderSourceContainer(folder, false));
			    }
			    // Source project
			    if (folderContainer!=project)
			    	sourceContainers.add(new ProjectSourceContainer(project, true));
			}		
		}
	    		
		// Absolute Path
		sourceContainers.add(new AbsolutePathSourceContainer());
		
		//MDK configuration
		String mdkInstallPath = UVSCPlugIn.getMDKInstallPath();
		// If the install path is X, the later paths become X\INC, X\CMSIS\Include and X\RV31\INC.
		mdkInstallPath = mdkInstallPath + "\\";
		
		// MDK \INC
		String mdkArmIncPath = mdkInstallPath + "INC";
		
		// A device include attribute "D" yields X\INC\D, which is added instead of plain X\INC,
		// not alongside it.
		String cpuDeviceInclude = configuration.getAttribute(UV4CorePlugIn.ATTR_DB_INCLUDE_PATH, (String) null);
		// MDK \INC\<device>
		if (cpuDeviceInclude != null && !cpuDeviceInclude.isEmpty()) {
			cpuDeviceInclude = mdkArmIncPath + "\\" + cpuDeviceInclude;
			sourceContainers.add(new DirectorySourceContainer(new Path(cpuDeviceInclude), true));
		}
		// MDK \INC
		else sourceContainers.add(new DirectorySourceContainer(new Path(mdkArmIncPath), true));

		// MDK \CMSIS\Include
		String mdkCmsisIncPath = mdkInstallPath + "CMSIS\\Include";
		sourceContainers.add(new DirectorySourceContainer(new Path(mdkCmsisIncPath), true));

		// MDK \RV31\INC
		String mdkRv31IncPath = mdkInstallPath + "RV31\\INC";
		sourceContainers.add(new DirectorySourceContainer(new Path(mdkRv31IncPath), true));

		// The list order set above is the order in which containers are searched.
		return sourceContainers.toArray(new ISourceContainer[sourceContainers.size()]);
	}	
	
	/**
	 * Compared ignoring case, so a file ending in ".S" or ".C" also counts as source.
	 */
	public static final String [] SOURCE_EXTENSIONS = 
	{
		"c",
		"h",
		"cpp",
		"hpp",
		"cxx",
		"hxx",
		"c++",
		"h++",
		"s",
		"inc"
	};
	
	/**
	 * Depth-first: a folder is listed before its subfolders, is added only if it directly contains
	 * a source file, and is recursed into even when it has none.
	 */
	public static List<IContainer> findSourceContainers(IContainer rootFolder) {
		List<IContainer> paths = new ArrayList<IContainer>();
		if (rootFolder == null) return paths;
		
		// A CoreException while listing a folder's members leaves that folder and its subtree out,
		// while results gathered so far are kept.
		try {
			IResource[] files = rootFolder.members();
			for (int i=0; i < files.length; i++) {
				IResource f = files[i];
				if (isSourceFile(f)) {
					paths.add(rootFolder);
					// Stops at the first match so the folder is added once however many source
					// files it holds.
					break;
				}
			}
			for (int i=0; i < files.length; i++) {
				IResource f = files[i];
				if (f instanceof IFolder) {
					IFolder fld = (IFolder)f;
					paths.addAll(findSourceContainers(fld));
				}
			}
		}
		catch (CoreException e) {
		}
		return paths;
	}
	
	public static boolean isSourceFile(IResource file)
	{
		// Folders and null return false, and a file with no extension has a null ext, so it never
		// matches.
		if (file != null && file instanceof IFile) {
			String ext = file.getFileExtension();
			for (int j=0; j<SOURCE_EXTENSIONS.length; j++) {
				if (ext != null && ext.equalsIgnoreCase(SOURCE_EXTENSIONS[j]))
					return true;
			}
		}
		return false;
	}
}
