/*
 * Builds a µVision project file for an Eclipse workspace project from two wizard pages: the main
 * page supplies device, compiler and options, and the file page supplies include paths and grouped
 * source files. performFinish either takes the project's ProjectInfo.xml or writes an import XML
 * with UVProjExportXMLWriter, after first adjusting the startup file entry. It then runs µVision
 * with that XML on the container's worker thread through doFinish. doFinish leaves the exit code
 * in fResult, which performFinish checks before recording auto-export and optionally opening the
 * project in µVision.
 */
package com.garroria.uv4.wizards;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.devicedb.UV4DeviceDBEntry;
import com.garroria.uv4.utils.UV4File;
import com.garroria.uv4.utils.UV4Group;
import com.garroria.uv4.utils.UVProjExportXMLWriter;
import com.garroria.uv4.uvsc.UVSCPlugIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.INewWizard;

@SuppressWarnings("restriction")
public class UVProjWizard extends UV4Wizard implements INewWizard, IExportWizard {

  /**
   * Both pages stay null until addPages runs, so the accessors below fall back to null or false
   * when called earlier.
   */
  private UVProjWizardMainPage fMainPage = null;
  private UVProjWizardFilePage fFilePage = null;
  /**
   * Exit code of the last UV4PlugIn.runUVision call; doFinish writes it on the worker thread,
   * launchUV4's result overwrites it, and performFinish reads it after each.
   */
  private int fResult = 0;
	
  public UVProjWizard() {
	super();
	setWindowTitle("\u00B5Vision Project");
	setNeedsProgressMonitor(true);
  }
  
  /**
   * Keeps the file page in step with the project name once the page exists.
   */
  @Override
  public void setProjectName(String projectName) {
	super.setProjectName(projectName);
	if( fFilePage != null ) {
	  fFilePage.setProjectName(fProjectName);
	}
  }
  
  public String getCompiler() {
	if( fMainPage != null ) {
	  return fMainPage.getCompiler();
	}
	return null;
  }

  /**
   * Include paths depend on the compiler, so the file page rebuilds them whenever the main page
   * reports a compiler change.
   */
  public void compilerChanged() {
    if( fFilePage != null ) {
      fFilePage.refreshIncludePaths();
	}
  }

  @Override
  public void setDevice(String device) {
	super.setDevice(device);
	if( fMainPage != null ) {
	  fMainPage.setDeviceName(fDeviceName);
	}
  }
  
  public boolean isUseProjectInfoXMl() {
	if( fMainPage != null ) {
	  return fMainPage.isUseProjectInfoXMl();
	}
	return false;
  }
  
  @Override
  public void addPages() {
	fMainPage = new UVProjWizardMainPage(this, fSelection);
	addPage(fMainPage);
	fFilePage = new UVProjWizardFilePage(this);
	addPage(fFilePage);
  }
  
  /**
   * With ProjectInfo.xml selected, finishing is allowed without a device and without the base
   * class check; otherwise a non-empty device name is required first.
   */
  @Override
  public boolean canFinish() {
	if( fMainPage == null ) {
	  return false;
	}
	if( fMainPage.isUseProjectInfoXMl() ) {
	  return true;
	}
	
	if( fMainPage.getDeviceName() == null || fMainPage.getDeviceName().isEmpty() ) {
	  return false;
	}
	
	return super.canFinish();
  }
  
  /**
   * Registers or drops the project in the plug-in's auto-export list, keyed by project name and
   * storing the chosen project file name.
   */
  private void setProjectAutoGenerateFlag(boolean bAutoGenerate) {
    UV4PlugIn uv4Plugin = UV4PlugIn.getDefault();
    if( bAutoGenerate ) {
      uv4Plugin.addProjectToAutoExport(fProjectName, fMainPage.getUvprojName());
    } else {
      uv4Plugin.removeProjectFromAutoExport(fProjectName);
    }
  }
  
  /**
   * Cancelling drops any auto-export registration unless both ProjectInfo.xml and auto-generate
   * are selected on the main page.
   */
  @Override
  public boolean performCancel() {
    boolean bUseProjectInfoXMl = fMainPage.isUseProjectInfoXMl();
    boolean bAutoGenerate = bUseProjectInfoXMl && fMainPage.isAutoGenerate();
    
    if( !bAutoGenerate && fProjectName != null ) {
      setProjectAutoGenerateFlag(false);
    }
    return super.performCancel();
  }
  
  @Override
  public boolean performFinish() {
	// Workspace-relative path, for example project "demo" with file name "demo.uvproj" gives
	// "demo/demo.uvproj".
	String uvprojName = fProjectName + "/" + fMainPage.getUvprojName();

    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    IProject project = root.getProject(fProjectName);
	if( project == null ) {
	  return false;
	}

	IFile file = root.getFile(new Path(uvprojName));
	IPath uvprojPath = file.getLocation();
	final String uvprojFile = uvprojPath.toOSString();
	// From here uvprojPath is the folder holding the project file; include paths, exported files
	// and the scatter file are all made relative to it.
	uvprojPath = uvprojPath.removeLastSegments(1);
	
	boolean bLaunchUvision = fMainPage.isToLaunchUVision();
	boolean bUseProjectInfoXMl = fMainPage.isUseProjectInfoXMl();
    boolean bAutoGenerate = bUseProjectInfoXMl && fMainPage.isAutoGenerate();
    
    // Registration is cleared up front and only restored after µVision succeeds, so any failed
    // finish leaves the project unregistered.
    setProjectAutoGenerateFlag(false);

    final String xmlFile;
    final String device;
    if( bUseProjectInfoXMl ) {
      device = null;
	
      // ProjectInfo.xml must sit at the project root; device stays null so doFinish passes no -n
      // option.
      IFile f = project.getFile("ProjectInfo.xml");
      if( (f == null) || !f.exists() ) {
        return false;
	  }	
      IPath path = f.getLocation();
      xmlFile = path.toOSString();
    } else {
      String compiler = fMainPage.getCompiler();
      String includePaths = fFilePage.getIncludePaths(uvprojPath);
      Map<String, UV4Group> files = fFilePage.getExportedFiles(uvprojPath);
      
      UV4DeviceDBEntry selectedDevice = fMainPage.getSelectedDevice();
      if( selectedDevice != null ) {
        device = selectedDevice.getName();
        // Runs before the XML is written because it may add or remove entries in the files map
        // that the writer exports.
        if( !adjustStartupFile(project, selectedDevice, compiler, files) ) {
          String msg = "Error copying startup file from µVision installation\n";           
          MessageDialog.openError(getShell(), "Error Creating µVision Project", msg);
          return false;
        }
      } else {
        device = fMainPage.getDeviceName();
      }
      String miscControls = fMainPage.getMiscControls();
      boolean bUseUlib = fMainPage.isUseMicroLib();
      // The micro-library choice is remembered as a preference only for the ARM compiler.
      if( compiler.equalsIgnoreCase("ARM") ) {
        IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
        store.setValue("com.garroria.uv4.UseMicroLib", bUseUlib);
      }
      
      IFile scatterFile = getScatterFile(project, compiler);
      String scatterFileName = null;
      if( scatterFile != null ) {
        IPath p = scatterFile.getLocation();
        p = p.makeRelativeTo(uvprojPath);
        scatterFileName = p.toPortableString();
      }
      UVProjExportXMLWriter xmlWriter = new UVProjExportXMLWriter 
            (device, compiler, includePaths, scatterFileName, miscControls, bUseUlib);

      // files to export
      xmlWriter.addFiles(files);
      
      // creating import XML file
      File f = xmlWriter.write(uvprojPath);
      if( f == null ) {
        return false;
      }
      xmlFile = f.getAbsolutePath();
    }

    // creating uVision project	
	IRunnableWithProgress op = new IRunnableWithProgress() {
		public void run(IProgressMonitor monitor) throws InvocationTargetException {
			try {
				doFinish(uvprojFile, xmlFile, device, monitor);
			} catch (CoreException e) {
				throw new InvocationTargetException(e);
			} finally {
				monitor.done();
			}
		}
	};
	
	try {
		// Forked and not cancelable, so doFinish runs off the UI thread and fResult is read only
		// after it returns.
		getContainer().run(true, false, op);
	} catch (InterruptedException e1) {
		return false;
	} catch (InvocationTargetException e1) {
	    Throwable realException = e1.getTargetException();
	    MessageDialog.openError(getShell(), "Error", realException.getMessage());		
	    return false;		
	}
	
	// checking run result	
	if( fResult != 0 ) {
	  String msg = "Error creating µVision project file:\n";
	  switch( fResult ) {
	    case 11:
         	msg += "Cannot open file '" + uvprojFile + "' for writing";
           	break;
	      
	    case 12:
	      	msg += "Device '" + device + "' not found in database";
	      	break;

	    case 13:
	    	msg += "Error writing file '" + uvprojFile + "'";
	    	break;
         
	    case 15:
           	msg += "Error reading XML file '" + xmlFile + "'";
           	break;
	  }
      MessageDialog.openError(getShell(), "Error Creating µVision Project", msg);
      return false;
    }

    if( bAutoGenerate ) {
      setProjectAutoGenerateFlag(true);
    }
    
	if( bLaunchUvision ) {
      try {
    	// fResult is reused here for the launch's exit code, replacing the project creation
    	// result.
    	fResult = launchUV4(uvprojFile);
      } catch (CoreException e1) {
	    MessageDialog.openError(getShell(), "Error Launchng UV4.exe", e1.getMessage());
	    return false;
      }
	
      if( fResult != 0 ) {
        String msg = "Error launching UV4.exe with project '" + uvprojFile + "'";
        MessageDialog.openError(getShell(), "Error Launchng UV4.exe", msg);
        return false;
      }
    }
	return true;
  }
  
  /**
   * No scatter file for ARM. Otherwise a single .ld file found anywhere in the project is used;
   * among several, the one named after the project wins, ignoring case, and failing that the first
   * found. For project "demo" with "a.ld" and "demo.ld" this picks "demo.ld".
   */
  private IFile getScatterFile(IProject project, String compiler) {
    if( compiler.equalsIgnoreCase("ARM") ) {
      return null;
    }
    List<IFile> files = findFiles(project, "ld");
    if( files.size() == 1 ) {
      return files.get(0);
    }
    if( files.isEmpty() ) {
      return null;
    }
    String defaultName = project.getName() + ".ld";
    for( int i = 0; i < files.size(); i++ ) {
      IFile f = files.get(i);
      if( f.getName().equalsIgnoreCase(defaultName) ) {
        return f;
      }
    }
    
    return files.get(0);
  }
  
  /**
   * Depth-first search where a container's own files are listed before those of its subfolders.
   * Null arguments give an empty list, and a CoreException ends the search of that container,
   * keeping what was collected so far.
   */
  public static List<IFile> findFiles(IContainer container, String extension) {
    List<IFile> files = new ArrayList<IFile>();
    if( (container == null) || (extension == null) ) {
      return files;
    }
    
    try {
      IResource[] m = container.members();
      for( int i = 0; i < m.length; i++ ) {
        IResource res = m[i];
        if( res instanceof IFile ) {
          IFile f = (IFile) res;
          String ext = f.getFileExtension();
          if( (ext != null) && ext.equalsIgnoreCase(extension) ) {
            files.add(f);
          }
        }
      }
      
      for( int i = 0; i < m.length; i++ ) {
       IResource res = m[i];
       if( res instanceof IContainer ) {
         IContainer c = (IContainer) res;
         files.addAll(findFiles(c, extension));
       }
      }
    } catch (CoreException e) {
    }
    return files;
  }

  /**
   * Makes the file groups hold the right startup file for the device's SFILE option. Non-ARM
   * compilers keep the original and drop an "_arm" copy. ARM drops the original and adds an "_arm"
   * copy, copied from the MDK installation if it is not already on disk. Returns false only for a
   * null device, a missing source file or a failed copy.
   */
  private boolean adjustStartupFile(IProject project, UV4DeviceDBEntry selectedDevice, String compiler,
		                            Map<String, UV4Group> files) {
	if( selectedDevice == null ) {
	  return false;
	}
	boolean bArmCompiler = (compiler.compareToIgnoreCase("ARM") == 0);

	String sFile = selectedDevice.getOption("SFILE");
	if( (sFile == null) || sFile.isEmpty() ) {
	  return true;
	}
	
	// Cuts everything from the first "(" on, for example "dir\st.s (x)" becomes "dir\st.s"; a "("
	// at index 0 is left in place.
	int n = sFile.indexOf("("); // some records contains file name with parameters
	if( n > 0 ) {
	  sFile = sFile.substring(0, n).trim();
	}

	if( sFile.startsWith("\"") ) { // some records contains file name in quotes
	  n = sFile.lastIndexOf('"');
	  // Keeps the text between the first and last quote; if the only quote is the leading one,
	  // nothing is left and no startup file is copied.
	  sFile = (n > 0) ? sFile.substring(1, n) : "";
	}
	if( (sFile == null) || sFile.isEmpty() ) {
      return true;
	}
	
	String installPath = UVSCPlugIn.getMDKInstallPath();
	// The option is taken as a path relative to the MDK install folder and joined with a
	// backslash.
	sFile = installPath + "\\" + sFile;
	File srcFile = new File(sFile);
	if( !srcFile.exists() ) {
	  return false;
	}
	String sFileName = srcFile.getName();
	
	// "_arm" goes before the extension, so "st.s" becomes "st_arm.s". When the dot is at index 0
	// or 1, as in "a.s", or there is no dot, the name is unchanged and both searches below match
	// the same file.
	String sDest = sFileName;
	String sExt = "";
	
	n = sFileName.lastIndexOf('.');
	if( n > 1 ) {
	  sDest = sFileName.substring(0, n);
	  sExt  = sFileName.substring(n);
	  sDest += "_arm" + sExt;
	}
	
	Iterator<Map.Entry<String, UV4Group>> iterator = files.entrySet().iterator();
	UV4Group startupGroup = null;
	UV4File gccFile = null;
	UV4Group gccFileGroup = null;
	UV4File armFile = null;
	UV4Group armFileGroup = null;
	
	// Scans every group; if a name occurs in several groups, the last one scanned wins. The group
	// keyed "Startup", compared ignoring case, is remembered as the target.
	while( iterator.hasNext() ){
	  Map.Entry<String, UV4Group> e = iterator.next();
	  UV4Group g = e.getValue();
	  
	  if( e.getKey().equalsIgnoreCase("Startup") ) {
		startupGroup = g;
	  }	  
	  for( UV4File f : g.getFiles() ) {
	    if( f.getName().equalsIgnoreCase(sDest) ) {
	      armFile = f;
	      armFileGroup = g;
	    }
        
	    if( f.getName().equalsIgnoreCase(sFileName) ) {
	      gccFile = f;
	      gccFileGroup = g;
	    }
	  }
	}

	// Non-ARM keeps the original startup file. ARM removes it, and stops here if an "_arm" copy is
	// already listed.
	if( !bArmCompiler ) {
	  if( armFile != null ) {
		armFileGroup.removeFile(armFile);
	  }
	  return true;
	}
	if( gccFile != null ) {
	  gccFileGroup.removeFile(gccFile);
	}
	if( armFile != null ) {
	  return true;
	}

	IPath p = project.getLocation();
    // Target group in order of preference: the existing Startup group, then the original file's
    // group unless it is named after the project, then a new Startup group whose folder is created
    // under the project location.
    if( startupGroup == null ) {
      if( (gccFileGroup != null) && !gccFileGroup.getName().equalsIgnoreCase(project.getName()) ) {
    	startupGroup = gccFileGroup;
      } else {
        startupGroup = new UV4Group("Startup");
        File dir = new File(p.toOSString() + "\\Startup");
    	if( !dir.exists() ) {
    	  dir.mkdirs();
    	}
    	files.put("Startup", startupGroup);
      }	
    }  
    
    // The copy's location is derived from the group name, so the group must match a folder under
    // the project. An existing destination file is reused and not overwritten.
    String  absPath = p.toPortableString() + '/' + startupGroup.getName() + "/" + sDest;
    String  relPath = "./" + startupGroup.getName() + "/" + sDest;
    File dstFile = new File(absPath);
    if( !dstFile.exists() ) {
      try {
		UV4File.copyFile(srcFile, dstFile);
	  } catch (IOException e1) {
		e1.printStackTrace();
		return false;
	  }
    }
    
    armFile = new UV4File(sDest, relPath, 2); //set type as 'Assembly'
    startupGroup.addFile(armFile);
	
	return true;
  }

  /**
   * Calls µVision with -p for the project file, -i for the import XML and -n only when a device is
   * known. It then refreshes the whole project so the new file shows in the workspace.
   */
  private void doFinish(
	String  uvprojFile,
	String  xmlFile,
	String  device,
	IProgressMonitor monitor)
	throws CoreException {
	
    List<String> commandList = new ArrayList<String>();
    commandList.add("-p");
    commandList.add(uvprojFile);
    commandList.add("-i");
    commandList.add(xmlFile);
    if( device != null ) {
      commandList.add("-n");
      commandList.add(device);
    }
    fResult = UV4PlugIn.runUVision(commandList, true);
	monitor.worked(1);
	
	IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	IProject project = root.getProject(fProjectName);	
	project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
  }
  
  /**
   * Opens the created project with only -p, passing false where doFinish passes true, and returns
   * the run's code.
   */
  private int launchUV4(String uvprojFile) throws CoreException {

    List<String> commandList = new ArrayList<String>();
    commandList.add("-p");
    commandList.add(uvprojFile);
    return UV4PlugIn.runUVision(commandList, false);
  }
}
