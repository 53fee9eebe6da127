/*
 * Lets the user tick files and folders of a workspace project and edit a list of include paths,
 * then turns both into data for a µVision project. setProjectName roots the
 * FilteredResourceSelector at the project and refreshIncludePaths refills the include list, either
 * from the project's settings or empty when the wizard uses project info XML. getExportedFiles
 * groups the checked files by parent folder, with paths relative to a given location.
 * getIncludePaths resolves variables and joins the entries with semicolons. createControl must run
 * before these two getters, because they read the widgets it builds.
 */
package com.garroria.uv4.wizards;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.utils.UV4File;
import com.garroria.uv4.utils.UV4Group;
import com.garroria.uv4.utils.UV4ProjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.utils.ui.controls.FileListControl;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.TypeFilteringDialog;

////////////////////////////////////////////////////////////////////////////////
//
//  UVProjWizardFilePage
//
////////////////////////////////////////////////////////////////////////////////

public class UVProjWizardFilePage extends WizardPage 
{
	/**
	 * Stays null until setProjectName is called; while it is null, refreshIncludePaths does
	 * nothing.
	 */
	private String fProjectName = null;
	
	/**
	 * Built in createControl, so a setProjectName call made before that only stores the name.
	 */
	FilteredResourceSelector fResourceSelector = null;
	FileListControl fIncludePaths;
	private ToolBar fToolBar;
	private ToolItem fFilterItem;
	private SelectionListener fSelectionListener;
	private UVProjWizard   fWizard   = null;
	
	public UVProjWizardFilePage(UVProjWizard wizard) 
	{
		super("wizardPage");
		fWizard = wizard;
		setTitle("µVision Project Generator");
		setDescription("Edit source file selection and include paths");
		ImageDescriptor imageDescriptor = UV4PlugIn.getImageDescriptor("icons/uv4_32x32.png");
		setImageDescriptor(imageDescriptor);
	}
	
	public String getProjectName()
	{
		return fProjectName;
	}
	
	/**
	 * A null name passes a null root to the selector. The include list is then rebuilt, and the
	 * page status is reset through refreshIncludePaths.
	 */
	public void setProjectName(String projectName)
	{
		fProjectName = projectName;
		IProject project = null;
		if (getProjectName() != null)
		{
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			project = root.getProject(getProjectName());
		}
		
		if (fResourceSelector != null)
		{
			fResourceSelector.setRoot(project);
		}
		refreshIncludePaths();
	}
	
	public void refreshIncludePaths()
	{
		if (getProjectName() == null) return;
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(getProjectName());
		if (fIncludePaths != null && project != null)
		{
			fIncludePaths.setPath(project.getLocation());
			String[] includePaths;
			// With project info XML in use, the list is cleared to an empty array instead of being
			// read from the project.
			if (!fWizard.isUseProjectInfoXMl())
			{
				includePaths = filterIncludeList( UV4ProjectUtils.getIncludePathsFromProject(project));
			}
			else
			{
				includePaths = new String[0];
			}
			
			// filterIncludeList hands a null source array straight back, so in that case the list
			// keeps its previous entries.
			if (includePaths != null)
			{				
				fIncludePaths.setList(includePaths);
			}
		}
		// Runs even when there is no project or the widgets are missing, so the page is always
		// marked complete here.
		dialogChanged();
	}

	/**
	 * Removes GCC related include paths when the ARM compiler is selected.
	 */
	private String[] filterIncludeList(String[] srcList)
	{
		if (srcList == null || srcList.length == 0) return srcList;
		if (fWizard == null || fWizard.getCompiler() == null) return srcList;
		// The check is exact and case-sensitive, so any compiler string other than "ARM" keeps
		// every path.
		if (!fWizard.getCompiler().equals("ARM")) return srcList;
		
		List<String> lst = new ArrayList<String>();
		for (int i = 0; i < srcList.length; i++)
		{
			// The match ignores case, so "C:/tools/GCC/include" is dropped while "./inc" is kept.
			// If every entry matches, the result is an empty array.
			String s = srcList[i].toLowerCase();
			if (!s.contains("gcc")) lst.add(srcList[i]);
		}
		return lst.toArray(UV4ProjectUtils.EMPTY_INCLUDES);
	}
	
	/**
	 * Builds a bordered title bar holding a label and a filter toolbar, the resource tree below
	 * it, a spacer label and then the include path list.
	 */
	public void createControl(Composite parent)
	{
		Font font = parent.getFont();
		// create the top level composite for the dialog
		Composite mainComposite = new Composite(parent, SWT.NONE);
		setControl(mainComposite);
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 1;
		mainComposite.setLayout(topLayout);
		mainComposite.setFont(font);

		Composite filePanel = new Composite(mainComposite, SWT.NONE);
		GridLayout form1 = new GridLayout();
		form1.numColumns = 1;
		form1.horizontalSpacing = 0;
		form1.verticalSpacing = 0;
		form1.marginHeight = 0;
		form1.marginWidth = 0;
		filePanel.setLayout(form1);
		GridData fpgdata = new GridData(GridData.FILL_BOTH);
		filePanel.setLayoutData(fpgdata);

		Composite titlePanel = new Composite(filePanel, SWT.BORDER);
		GridLayout titleform = new GridLayout(2, false);
		titleform.horizontalSpacing = 0;
		titleform.verticalSpacing = 0;
		titleform.marginHeight = 0;
		titleform.marginWidth = 0;
		titlePanel.setLayout(titleform);
		GridData tgdata = new GridData(GridData.FILL_HORIZONTAL);
		tgdata.heightHint = 25;
		titlePanel.setLayoutData(tgdata);

		Label title = new Label(titlePanel, 1);
		title.setText(" Select files to add");
		GridData grid2 = new GridData(GridData.FILL_HORIZONTAL);
		title.setLayoutData(grid2);

		Composite buttonPanel = new Composite(titlePanel, SWT.NONE);
		GridLayout form2 = new GridLayout();
		form2.numColumns = 5;
		form2.horizontalSpacing = 0;
		form2.verticalSpacing = 0;
		form2.marginWidth = 0;
		form2.marginHeight = 0;
		buttonPanel.setLayout(form2);

		fToolBar = new ToolBar(buttonPanel, SWT.FLAT | SWT.HORIZONTAL | SWT.RIGHT);
		fFilterItem = new ToolItem(fToolBar, SWT.PUSH);
		fFilterItem.setImage(UV4PlugIn.getImage("Filter.png"));
		fFilterItem.setToolTipText("Filter Types...");
		fFilterItem.addSelectionListener(getSelectionListener());

		GridData grid3 = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		buttonPanel.setLayoutData(grid3);

		fResourceSelector = new FilteredResourceSelector(filePanel);
		Control resCtrl = fResourceSelector.getControl();
		GridData gdR = new GridData(GridData.FILL_BOTH);
		gdR.heightHint = 100;
		resCtrl.setLayoutData(gdR);

		new Label(mainComposite, SWT.NONE);

		fIncludePaths = new FileListControl(mainComposite, "Include paths", FileListControl.BROWSE_DIR);
		fIncludePaths.setWorkspaceSupport(true);
		GridData gdFL = new GridData(GridData.FILL_BOTH);
		gdFL.heightHint = 100;
		// Must come after fResourceSelector and fIncludePaths are created; otherwise
		// setProjectName would skip both and the tree and list would stay empty.
		initialize();
		dialogChanged();
		setControl(mainComposite);
	}

	/**
	 * Creates the listener once on first use and returns the same instance afterwards.
	 */
	private SelectionListener getSelectionListener() 
	{
		if (fSelectionListener == null) 
		{
			createSelectionListener();
		}
		return fSelectionListener;
	}

	private void createSelectionListener() 
	{
		fSelectionListener = new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				Widget widget = event.widget;
				// Only the filter item reacts; any other widget using this listener is ignored.
				if (widget == fFilterItem) 
				{
					handleSelectTypesButtonPressed();
		      	}
		    }
		};
	}

	protected void handleSelectTypesButtonPressed() 
	{
		fResourceSelector.setExtensions(queryResourceTypesToExport());
	}

	protected Object[] queryResourceTypesToExport() 
	{
		// Filtering starts from the current extensions. The result is passed to setExtensions
		// unchanged, even when the dialog is cancelled.
		TypeFilteringDialog dialog = new TypeFilteringDialog(getShell(), fResourceSelector.getExtensions());
		dialog.open();
		return dialog.getResult();
	}

	private void initialize() 
	{
		setProjectName(fWizard.getProjectName());
	}

	/**
	 * Performs no checks, so the page never shows an error.
	 */
	private void dialogChanged() 
	{
		updateStatus(null);
	}

	private void updateStatus(String message) 
	{
		setErrorMessage(message);
		setPageComplete(message == null);
	}
	
	/**
	 * Returns groups keyed by name. The group named after the project is always present and
	 * receives files that sit directly in the project. A checked folder adds a group named by
	 * createFolderName. A file goes into the group stored under its parent folder's name.
	 */
	public Map<String, UV4Group> getExportedFiles(IPath uvprojPath)
	{
		Map<String, UV4Group> groups = new HashMap<String, UV4Group>();

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(getProjectName());
		String gname = project.getName();
		
		UV4Group group = new UV4Group(gname);
		groups.put(gname, group);
		
		Object[] elements = fResourceSelector.getCheckedElements();
		for (int i = 0; i < elements.length; i++)
		{
			UV4File file;
			Object o1 = elements[i];
			if (o1 instanceof IFolder)
			{
				IFolder folder = (IFolder)o1;
				gname = createFolderName(folder);
				group = groups.get(gname);
				if (group == null)
				{
					group = new UV4Group(gname);
					groups.put(gname, group);
				}
			}
			else if (o1 instanceof IFile)
			{
				IFile f = (IFile)o1;
				IContainer c = f.getParent();
				if (c.getType()== IResource.PROJECT)
				{
					gname = project.getName();
				}
				else
				{
					gname = createFolderName(c);
				}
				group = groups.get(gname);
				
				// Example: a file at /ws/proj/src/main.c with uvprojPath /ws/proj becomes
				// "src/main.c" and then "./src/main.c". A result such as "../lib/a.c" already
				// starts with "." and is kept, and absolute results are left unprefixed.
				IPath p = f.getLocation();
				p = p.makeRelativeTo(uvprojPath);
				String path = p.toPortableString();
				if (!p.isAbsolute() && !path.startsWith(".")) path = "./" + path;
				
				String ext = f.getFileExtension();
				if (ext == null) ext = "";
				// file types: 1 C, 2 assembler, 3 object, 4 library, 5 text/header, 7 undefined, 8 C++
				int type = 7;
				// Extensions are compared ignoring case, so "Startup.S" gets type 2. A file
				// without an extension is checked as "" and stays at type 7.
				if (ext.equalsIgnoreCase("c")) type = 1;
				else
					if (ext.equalsIgnoreCase("s")) type = 2;
				else
					if (ext.equalsIgnoreCase("obj")) type = 3;
                else
                	if (ext.equalsIgnoreCase("lib")) type = 4;
                else
                	if (ext.equalsIgnoreCase("txt") ||
                	    ext.equalsIgnoreCase("h") ||
                	    ext.equalsIgnoreCase("hpp")) type = 5;
                else
                	if (ext.equalsIgnoreCase("cpp") ||
                		ext.equalsIgnoreCase("c++")) type = 8;
				
				file = new UV4File(f.getName(), path, type);
				group.addFile(file);
			}
		}
		return groups;
	}

    /**
     * Flattens the project-relative path into one name, e.g. "src/drivers" becomes "src_drivers".
     */
    private String createFolderName(IContainer folder)
    {
	    IPath path = folder.getProjectRelativePath();
	    return path.toString().replace("/", "_");
    }
	
	/**
	 * Builds one semicolon-separated string from the list entries. Each entry is trimmed and
	 * variable-resolved, unquoted, made relative to uvprojPath when it lies under it, and
	 * re-quoted if it holds spaces. Empty results are skipped.
	 */
	public String getIncludePaths(IPath uvprojPath)
	{
		String prefix = uvprojPath.toPortableString();
		String includePaths = "";

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(fProjectName);
		
		String[] items = fIncludePaths.getItems();
		for (int i = 0; i < items.length; i++)
		{
			String inc = items[i].trim();
			
			ICConfigurationDescription confDescr = null;
			// Looked up again for each entry. The CDT resolver is used when the project has an
			// active configuration; otherwise Eclipse string substitution is used.
			ICProjectDescription projDescr = CoreModel.getDefault().getProjectDescription(project, false);
			if (projDescr != null)
			{
				confDescr = projDescr.getActiveConfiguration();
			}
			if (confDescr != null)
			{
				// CDT variable resolver
				//
				ICdtVariableManager cdtVariableManager = CCorePlugin.getDefault().getCdtVariableManager();
				try
				{
					// On a CoreException the entry keeps its unresolved text.
					inc = cdtVariableManager.resolveValue(inc, null, "/", confDescr);
				}
				catch (CoreException e)
				{
				}
			}
			else
			{
				// Eclipse Variable resolver
				//
				IStringVariableManager mgr = VariablesPlugin.getDefault().getStringVariableManager();
		        try
		        {
					// On a CoreException the entry keeps its unresolved text.
					inc = mgr.performStringSubstitution(inc);
				}
		        catch (CoreException e)
		        {
				}
			}
			// Example: "\"C:/My Inc\"" becomes C:/My Inc. A single leading quote with no closing
			// one gives n == 0, so the entry becomes empty and is dropped below.
			if (inc.startsWith("\"")) 
			{
				int n = inc.lastIndexOf("\"");
				inc = (n > 0) ? inc.substring(1, n) : "";
			}
			IPath p = new Path(inc);
			inc = p.toPortableString();
			// This is a plain string-prefix test against the portable form of uvprojPath. Example:
			// prefix /ws/proj with /ws/proj/inc gives "inc".
			if (inc.startsWith(prefix))
			{
				p = p.makeRelativeTo(uvprojPath);
				inc = p.toPortableString();
			}
			// Quoting happens after relativising, so "/ws/proj/My Inc" ends as "\"My Inc\"".
			if (inc.contains(" ")) inc = "\"" + inc + "\"";

			if (!inc.isEmpty()) 
			{
				// Adds a separator only between entries, so there is no leading or trailing ";".
				if (!includePaths.isEmpty()) includePaths += ";";
				includePaths += inc;
			}
		}
		
		return includePaths;
	}
}
