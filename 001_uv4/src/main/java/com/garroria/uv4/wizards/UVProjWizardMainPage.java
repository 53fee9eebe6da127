/*
 * Collects the settings for creating or updating a µVision project from an Eclipse project. These
 * are the workspace project, the project file name, the device database, the device, the compiler,
 * MicroLIB, extra compiler options, Processor Expert input and whether to launch µVision on
 * finish. createControl builds the widgets, then initialize fills the combos and preselects a
 * project from the workbench selection. Widget listeners call the handle methods, which update
 * fields shared with dialogChanged. dialogChanged derives the settings controls' enabled states
 * from those fields and marks the page complete only when every check passes. Changing the project
 * proposes a file name, and changing the file name rereads that file's first target to prefill
 * compiler, options and device.
 */
package com.garroria.uv4.wizards;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.devicedb.UV4DeviceDBEntry;
import com.garroria.uv4.dialogs.ResourcePatternListSelectionDialog;
import com.garroria.uv4.utils.UV4ProjectUtils;
import com.garroria.uv4.utils.UV4ToolsIniReader;
import com.garroria.uv4.utils.UVProjXMLReader;

import java.io.File;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UVProjWizardMainPage extends WizardPage
{
	/**
	 * Owning wizard, which receives the project name, the device read from a file and
	 * compiler-change notices.
	 */
	private UVProjWizard fWizard;
	/**
	 * Workbench selection given at construction; only initialize reads it, to preselect a project.
	 */
	private ISelection fSelection;
	
	private Group fProjectGroup;
	private Combo fProjectCombo;

	private Group fUvprojGroup;
	private Text fUvprojText;
	private Button fUvprojBrowseButton;

	private Group fSettingsGroup;
	/**
	 * Device name mirrored from the device text field or the selection dialog; dialogChanged
	 * requires it to be non-empty.
	 */
	private String fDeviceName = null;
	private Combo fDbCombo;
	private Button fDeviceSelectButton;
	private Text fDeviceText;
	private Combo fCompilerCombo;
	private Button fUseMicroLibCheck;
	private Text fMiscControls;
	
	private Group fProcessorExpertGroup;
	private Button fUseProjectInfoXMLCheck;
	private Button fAutoGenerateCheck;
	
	private Button fLaunchUvisionCheck;
	
	/**
	 * MicroLIB value from the preferences or from a read file; the checkbox shows it only while
	 * compiler index 0 is selected and ProjectInfo.xml is not used.
	 */
	private boolean fbUseMicroLib;
	/**
	 * True only when a Processor Expert project has ProjectInfo.xml both as a workspace resource
	 * and on disk; it decides whether the Processor Expert group is visible.
	 */
	private boolean fbHasProjectInfoXML;
	private boolean fbUseProjectInfoXML;
	private boolean fbAutoGenerate;
	
	/**
	 * Set from LEGACY_CM in the tools ini; while false the database combo stays disabled on its
	 * first entry.
	 */
	private boolean fbLegacyEnabled = false;
	
	/**
	 * Index of the last handled database selection: 0 is Software Packs (.uvprojx), 1 the legacy
	 * database (.uvproj). Starting at -1 means the first real selection differs from it and is
	 * processed.
	 */
	private int fnDatabase = -1;
	/**
	 * Selected compiler index, 0 for "ARM" and 1 for "GCC", in the order initialize adds them.
	 */
	private int fnCompiler;
	
	/**
	 * Entry from the device selection dialog; it is not set when the device is typed or read from
	 * a file.
	 */
	private UV4DeviceDBEntry fSelectedEntry;
	
	/**
	 * Static, so all instances of this page share it and a later wizard starts with the last
	 * launch choice.
	 */
	private static boolean fbLaunchUvision = true;
	
	/**
	 * Constructor for UVProjWizardMainPage.
	 * 
	 * @param wizard
	 * @param selection
	 */
	public UVProjWizardMainPage(UVProjWizard wizard, ISelection selection)
	{
		super("wizardPage");
		this.fWizard = wizard;
		this.fSelection = selection;
		
		fbHasProjectInfoXML = false;
		fbUseProjectInfoXML = false;
		fbAutoGenerate = false;
		fbUseMicroLib = false;
		fnCompiler = 0;
		
		fSelectedEntry = null;
		
		setTitle("µVision Project Generator");
		setDescription("This wizard creates/updates a µVision project");
		
		ImageDescriptor imageDescriptor = UV4PlugIn.getImageDescriptor("icons/uv4_32x32.png");
        this.setImageDescriptor(imageDescriptor);
        
        IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
        
        // Default MicroLIB choice comes from the plug-in preferences; readUVproj reloads it before
        // reading each file.
        fbUseMicroLib = store.getBoolean("com.garroria.uv4.UseMicroLib"); 
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */

	public void createControl(Composite parent)
	{
		Font font = parent.getFont();
		// Initialize Control and GridLayout
		Composite mainComposite = new Composite(parent, SWT.NONE);
		setControl(mainComposite);
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 1;
		mainComposite.setLayout(topLayout);
		mainComposite.setFont(font);
		
		///////////////////////////////////////////////
		// Eclipse project group
		///////////////////////////////////////////////
		
		fProjectGroup = new Group(mainComposite, SWT.NONE);
		fProjectGroup.setFont(font);
		fProjectGroup.setText("Eclipse project");
		fProjectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout projectGroupLayout = new GridLayout();
		projectGroupLayout.numColumns = 1;
		fProjectGroup.setLayout(projectGroupLayout);

		// Project controls
		fProjectCombo = new Combo(fProjectGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE | SWT.BORDER);
		fProjectCombo.setFont(font);
		fProjectCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Each project change resets the Processor Expert flags and proposes a new project file
		// name.
		fProjectCombo.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e) {
				handleProjectChanged();
			}
		});
		
		// Space
		Label label = new Label(mainComposite, SWT.NONE);
		
		///////////////////////////////////////////////
		// uvproj group
		///////////////////////////////////////////////

		fUvprojGroup = new Group(mainComposite, SWT.NONE);
		fUvprojGroup.setFont(font);
		fUvprojGroup.setText("µVision project");
		fUvprojGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout uvprojGroupLayout = new GridLayout();
		uvprojGroupLayout.numColumns = 4;
		fUvprojGroup.setLayout(uvprojGroupLayout);

		// Uvproj controls
		label = new Label(fUvprojGroup, SWT.NONE);
		label.setText("Filename:");

		fUvprojText = new Text(fUvprojGroup, SWT.SINGLE | SWT.BORDER);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		gd1.horizontalSpan = 2;
		fUvprojText.setLayoutData(gd1);
		fUvprojText.setFont(font);
		// Text.setText also fires this listener, so programmatic name changes reread the file just
		// like typing does.
		fUvprojText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e) {
				handleUvProjChanged();
			}
		});

		fUvprojBrowseButton = new Button(fUvprojGroup, SWT.PUSH);
		fUvprojBrowseButton.setText("Browse...");
		// Gives the push button the dialog page's standard button size.
		setButtonLayoutData(fUvprojBrowseButton);

		fUvprojBrowseButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				browseUvprojFile();
			}
		});
		
		///////////////////////////////////////////////
		// uvproj settings group
		///////////////////////////////////////////////

		fSettingsGroup = new Group(mainComposite, SWT.NONE);
		fSettingsGroup.setFont(font);
		fSettingsGroup.setText("µVision project settings");
		fSettingsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout settingsGroupLayout = new GridLayout();
		settingsGroupLayout.numColumns = 4;
		fSettingsGroup.setLayout(settingsGroupLayout);

		// Database controls
		label = new Label(fSettingsGroup, SWT.NONE);
		label.setText("Database:");

		fDbCombo = new Combo(fSettingsGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE | SWT.BORDER);
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		gd2.horizontalSpan = 3;
		fDbCombo.setLayoutData(gd2);
		fDbCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleDatabaseChanged();
			}
		});

		// Device controls
		label = new Label(fSettingsGroup, SWT.NONE);
		label.setText("Device:");

		fDeviceText = new Text(fSettingsGroup, SWT.SINGLE | SWT.BORDER);
		fDeviceText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fDeviceText.setFont(font);
		fDeviceText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e) 
			{
				// A typed name is stored as it is and no database entry is attached to it.
				fDeviceName = fDeviceText.getText();
				dialogChanged();
			}
		});

		fDeviceSelectButton = new Button(fSettingsGroup, SWT.PUSH);
		fDeviceSelectButton.setText("Select...");
		setButtonLayoutData(fDeviceSelectButton);

		fDeviceSelectButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				selectDevice();
			}
		});
		
		// Space
		label = new Label(fSettingsGroup, SWT.NONE);

		// Compiler controls
		label = new Label(fSettingsGroup, SWT.NONE);
		label.setText("Compiler:");
		
		fCompilerCombo = new Combo(fSettingsGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE | SWT.BORDER);
		fCompilerCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fCompilerCombo.setFont(font);
		fCompilerCombo.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e) {
				handleCompilerChanged();
			}
		});
		
		// MicroLIB
		fUseMicroLibCheck = new Button(fSettingsGroup, SWT.CHECK);
		fUseMicroLibCheck.setText("Use MicroLIB");
		fUseMicroLibCheck.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				fbUseMicroLib = fUseMicroLibCheck.getSelection();
				dialogChanged();
			}
		});
		
		// Space
		label = new Label(fSettingsGroup, SWT.NONE);
						
		// Miscellaneous controls
		label = new Label(fSettingsGroup, SWT.NONE);
		label.setText("Additional compiler options:");
		GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
		gd3.horizontalSpan = 4;
		label.setLayoutData(gd3);
		
		fMiscControls = new Text(fSettingsGroup, SWT.SINGLE | SWT.BORDER);
		GridData gd4 = new GridData(GridData.FILL_HORIZONTAL);
		gd4.horizontalSpan = 4;
		fMiscControls.setLayoutData(gd4);
		fMiscControls.setFont(font);

		///////////////////////////////////////////////
		// PE settings
		///////////////////////////////////////////////

		fProcessorExpertGroup = new Group(mainComposite, SWT.NONE);
		fProcessorExpertGroup.setFont(font);
		fProcessorExpertGroup.setText("Processor Expert settings");
		fProcessorExpertGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout peGroupLayout = new GridLayout();
		peGroupLayout.numColumns = 1;
		fProcessorExpertGroup.setLayout(peGroupLayout);
		
		fUseProjectInfoXMLCheck = new Button(fProcessorExpertGroup, SWT.CHECK);
		fUseProjectInfoXMLCheck.setText("Use ProjectInfo.xml file as input for µVision project generation");
		GridData gd5 = new GridData(GridData.FILL_HORIZONTAL);
		fUseProjectInfoXMLCheck.setLayoutData(gd5);
		fUseProjectInfoXMLCheck.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				fbUseProjectInfoXML = fUseProjectInfoXMLCheck.getSelection();
				dialogChanged();
			}
		});
		
		fAutoGenerateCheck = new Button(fProcessorExpertGroup, SWT.CHECK);
		fAutoGenerateCheck.setText("Automatically update µVision project when ProjectInfo.xml changes");
		GridData gd6 = new GridData(GridData.FILL_HORIZONTAL);
		fAutoGenerateCheck.setLayoutData(gd6);
		fAutoGenerateCheck.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				fbAutoGenerate = fAutoGenerateCheck.getSelection();
				dialogChanged();
			}
		});
		
		// Stays hidden until dialogChanged finds that the project has a ProjectInfo.xml.
		fProcessorExpertGroup.setVisible(false);
		
		// Space
		label = new Label(mainComposite, SWT.NONE);
		
		///////////////////////////////////////////////
		// Launch button
		///////////////////////////////////////////////
		fLaunchUvisionCheck = new Button(mainComposite, SWT.CHECK);
		fLaunchUvisionCheck.setText("Launch µVision project on 'Finish'");
		GridData gdChk = new GridData(GridData.FILL_HORIZONTAL);
		fLaunchUvisionCheck.setLayoutData(gdChk);

		fLaunchUvisionCheck.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				fbLaunchUvision = fLaunchUvisionCheck.getSelection();
				dialogChanged();
			}
		});
		
		// initialize fills the combos and flags that dialogChanged reads, so it must run first;
		// the following dialogChanged shows the first validation message.
		initialize();
		dialogChanged();
		setControl(mainComposite);
	}
	
	/**
	 * Adjusts the project file extension to the selected database.
	 */
	protected void handleDatabaseChanged()
	{
		// Returns early when the index is unchanged, so setting the file name below cannot loop
		// back into another extension rewrite.
		int index =  fDbCombo.getSelectionIndex();
		if (fnDatabase == index)
			return;
		fnDatabase = index;
		
		String uvproj = getUvprojName();
		if (uvproj != null && !uvproj.isEmpty())
		{
			// Names without a dot are left as they are. For example, "Demo.uvprojx" with the
			// legacy database (index 1) becomes "Demo.uvproj", and setText then triggers a reread
			// of that file.
			int dotLoc = uvproj.lastIndexOf('.');
			if (dotLoc != -1)
			{
				String ext = uvproj.substring(dotLoc + 1);
				String requiredExt = "uvprojx";
				if (fnDatabase > 0)
					requiredExt = "uvproj";
				if (!ext.equalsIgnoreCase(requiredExt))
				{
					String base = uvproj.substring(0, dotLoc);
					uvproj = base + "." + requiredExt;
					fUvprojText.setText(uvproj);
				}
			}
		}
	}

	protected void selectDevice()
	{
		// Opens the device wizard seeded with the current name; on cancel nothing changes.
		UVSelectDeviceWizard wizard = new UVSelectDeviceWizard("Select Device for Project");
		wizard.setInitialDeviceName(fDeviceName);
		UVSelectDeviceWizardDialog dialog = new UVSelectDeviceWizardDialog(getShell(), wizard);
		if (dialog.open() == Dialog.OK)
		{
			String deviceName = wizard.getDeviceName();
			setDeviceName(deviceName);
			
			// The chosen entry is kept for getSelectedDevice together with the name.
			fSelectedEntry = wizard.getDeviceEntry();
			
			dialogChanged();
		}
	}

	public boolean isUseProjectInfoXMl()
	{
		return fbUseProjectInfoXML;
	}

	/**
	 * Reads the checkbox, which dialogChanged forces to fbUseProjectInfoXML && fbAutoGenerate.
	 */
	public boolean isAutoGenerate()
	{
		return fAutoGenerateCheck.getSelection();
	}
	
	/**
	 * May be called before createControl; the name is then only stored. Otherwise setText fires
	 * the text listener, which copies the name back and revalidates.
	 */
	public void setDeviceName(String device)
	{
		fDeviceName = device;
		if (fDeviceText != null)
		{
			if (fDeviceName != null)
				fDeviceText.setText(fDeviceName);
			else
				fDeviceText.setText("");
		}
	}
	
	public String getDeviceName()
	{
		return fDeviceName;
	}
	
	boolean isToLaunchUVision()
	{
		return fbLaunchUvision;
	}
	
	/**
	 * Returns the combo label ("ARM" or "GCC"), or null before the controls exist.
	 */
	public String getCompiler()
	{
		if (fCompilerCombo != null)
			return fCompilerCombo.getText().trim();

		return null;
	}

	/**
	 * Combo entries are project full paths such as "/Demo", so the returned name keeps the leading
	 * slash.
	 */
	public String getProjectName()
	{
		return fProjectCombo.getText().trim();
	}

	public String getUvprojName()
	{
		return fUvprojText.getText().trim();
	}

	public UV4DeviceDBEntry getSelectedDevice()
	{
		return fSelectedEntry;
	}

	public boolean isUseProjectInfoXML()
	{
		return fbUseProjectInfoXML;
	}
	
	protected void handleCompilerChanged()
	{
		// The wizard is notified before fnCompiler is refreshed from the combo.
		fWizard.compilerChanged();
		
		fnCompiler = fCompilerCombo.getSelectionIndex();
		
		// Same MicroLIB rule as dialogChanged: only available for compiler 0 without
		// ProjectInfo.xml input.
		fUseMicroLibCheck.setEnabled(fnCompiler == 0 && !fbUseProjectInfoXML);
		fUseMicroLibCheck.setSelection(fnCompiler == 0 && fbUseMicroLib && !fbUseProjectInfoXML);

		String projectName = getProjectName();
		if (projectName != null && !projectName.isEmpty())
		{
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IProject project = root.getProject(projectName);
			if (project != null)
			{
				// NOTE: remove --c99 for GCC, add it for ARM on DAVE projects
				
				if (fnCompiler != 0)
				{
					// For GCC, "--c99" is removed; replaceAll reads it as a regex, but it has no
					// special characters, so every literal occurrence goes. Surrounding spaces
					// remain, so "-O2 --c99 -g" becomes "-O2  -g".
					String misc = fMiscControls.getText();
					if (misc != null && misc.contains("--c99"))
					{
						misc = misc.replaceAll("--c99", "");
						fMiscControls.setText(misc);
					}
				}
				else if (UV4ProjectUtils.isDaveProject(project))
				{
					// For ARM on a DAVE project, "--c99" is appended once with a separating space,
					// so "-O2" becomes "-O2 --c99" and an existing flag is not duplicated.
					String misc = fMiscControls.getText();
					if (misc == null)
						misc = "";
					if (!misc.contains("--c99"))
					{
						if (!misc.isEmpty())
							misc += " ";
						misc += "--c99";
						
						fMiscControls.setText(misc);
					}
				}
			}
		}
	}

	protected void handleUvProjChanged()
	{
		// The device-found result is ignored; validation runs either way.
		readUVproj();

		dialogChanged();
	}
	
	/**
	 * Reads the settings of the first target from the selected project file.
	 * 
	 * @return true if a device was found
	 */
	private boolean readUVproj()
	{
		IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
		
		// Resetting to the preference keeps a value read from a previous file from carrying over
		// to this one.
		fbUseMicroLib = store.getBoolean("com.garroria.uv4.UseMicroLib"); 

		String uvproj = getUvprojName();
		
		if (uvproj == null || uvproj.isEmpty())
			return false;
		
		// The extension chooses the database: "uvprojx" selects index 0, and "uvproj" selects
		// index 1 only if the legacy database is enabled; otherwise the combo keeps its selection.
		int dotLoc = uvproj.lastIndexOf('.');
		if (dotLoc != -1)
		{
			String ext = uvproj.substring(dotLoc + 1);
			if (ext.equalsIgnoreCase("uvprojx"))
			{
				fDbCombo.select(0);
			}
			else
			{
				if (fbLegacyEnabled && ext.equalsIgnoreCase("uvproj"))
				{
					fDbCombo.select(1);
				}
			}
		}
		
		String project = getProjectName();
		if (project.length() == 0)
			return false;
		
		// With the combo holding "/Demo", this gives the workspace path "/Demo/Demo.uvprojx".
		String uvprojPath = project + "/" + uvproj;
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uvprojPath));
		if (file == null)
			return false;
		
		// Existence is checked on disk through the file's location, not through the workspace
		// resource.
		File uvprojFile = new File(file.getLocation().toOSString());
		if (!uvprojFile.exists())
			return false;
			
		UVProjXMLReader reader = new UVProjXMLReader();
		if (!reader.read(uvprojFile))
			return false;
		
		// Only the first target (index 0) supplies the settings below.
		String[] targetNames = reader.getTargetNames();
		if (targetNames.length < 1)
			return false;
			
		String device = reader.getDeviceName(0);

		String toolset = reader.getToolset(0);
		
		String miscControls = reader.getMiscControls(0);

		// Toolset "ARM-GNU" maps to GCC (index 1) and turns MicroLIB off; any other toolset maps
		// to ARM and takes MicroLIB from the file.
		if (toolset.equalsIgnoreCase("ARM-GNU"))
		{
			fCompilerCombo.select(1);
			fbUseMicroLib = false;
		}
		else
		{
			fbUseMicroLib = reader.isUseMicroLib(0);
			fCompilerCombo.select(0);
		}
		
		// Options from the file replace whatever is in the field; a null value leaves it
		// untouched.
		if (miscControls != null)
			fMiscControls.setText(miscControls);

		// The device goes to the wizard rather than directly to this page's field.
		if (device != null)
			fWizard.setDevice(device);
		
		// True only when a device name was read; a file without one still updates compiler and
		// options.
		if (device == null)
			return false;
		
		return true;
	}

	protected void handleProjectChanged()
	{
		String projectName = getProjectName();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(projectName);

		// Reset first so Processor Expert state from the previously selected project does not
		// carry over.
		fbHasProjectInfoXML = false;
		fbUseProjectInfoXML = false;
		fbAutoGenerate = false;
		
		// Check if PE project
		if (UV4ProjectUtils.isProcessorExpertProject(project))
		{
			// The file must exist both as a workspace resource and at its file system location
			// before the Processor Expert options are turned on.
			IFile f = project.getFile("ProjectInfo.xml");
			if (f != null && f.exists())
			{
				if (f.getLocation() != null)
				{
					File file = f.getLocation().toFile();
					if (file.exists())
					{
						fbHasProjectInfoXML = true;
						fbUseProjectInfoXML = true;
						fUseProjectInfoXMLCheck.setSelection(true);
						
						// Auto-generation starts checked only if the plug-in already auto-exports
						// this project.
						if (UV4PlugIn.getDefault().isProjectAutoExported(projectName))
							fbAutoGenerate = true;
					}
				}
			}
		}
		
		fWizard.setProjectName(projectName);
		
		if (project != null)
		{
			String uvproj = project.getName();
	
			// Index 0 gives ".uvprojx"; any other value, including the initial -1, gives
			// ".uvproj". For example, project "Demo" proposes "Demo.uvprojx", and setText
			// immediately reads that file if it exists.
			if (fnDatabase == 0)
				uvproj += ".uvprojx";
			else
				uvproj += ".uvproj";
	
			fUvprojText.setText(uvproj);
		}
		else
			fUvprojText.setText("");

		// Reruns the compiler rules so that MicroLIB and "--c99" match the new project, for
		// example a DAVE project on ARM.
		handleCompilerChanged();
		
		dialogChanged();
	}

	/**
	 * Lets the user pick a µVision project file from the workspace.
	 */
	protected void browseUvprojFile()
	{
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Browsing starts at the workspace root and narrows to the chosen project when one is
		// named.
		IContainer container = root;

		String proj = getProjectName(); 
		if (proj.length() != 0)
		{
			IProject project = root.getProject(proj);
			if (project != null)
				container = project;
		}
		
		// The dialog pattern "*.uvproj*" lists both extensions that the message names.
		ResourcePatternListSelectionDialog dialog = new ResourcePatternListSelectionDialog(getShell(), container, IResource.FILE, "*.uvproj*");
		dialog.setTitle("µVision project file");
		dialog.setMessage("Select µVision project file (*.uvproj or *.uvprojx)");
		if (dialog.open() == Dialog.OK)
		{
			Object[] files = dialog.getResult();
			// Only the first selected file is used.
			IFile file = (IFile) files[0];
			
			IProject project = file.getProject();
			
			String uvproj = file.getFullPath().toString();
			
			if (project != null)
			{
				// Uses the path relative to the file's own project, such as "Demo.uvprojx";
				// dialogChanged accepts it only when the file sits directly in the project.
				uvproj = file.getProjectRelativePath().toString();
			}
			fUvprojText.setText(uvproj);
		}
	}

	/**
	 * Fills the combos and preselects the project of the current workbench selection.
	 */

	private void initialize()
	{
		UV4ToolsIniReader toolsIniReader = new UV4ToolsIniReader();
		// LEGACY_CM must equal "1" to enable the legacy database; if the ini cannot be read, it
		// stays disabled.
		if (toolsIniReader.readWithBackSlashConversion())
		{
			String legacy = toolsIniReader.getValue("LEGACY_CM");
			fbLegacyEnabled = legacy != null && legacy.equals("1");
		}
		
		// The order of these adds defines the indexes used by fnDatabase and fnCompiler throughout
		// the page.
		fDbCombo.add("Software Packs");
		fDbCombo.add("Legacy Device Database (no RTE)");

		fCompilerCombo.add("ARM");
		fCompilerCombo.add("GCC");
		
		fbAutoGenerate = false;
		
		fLaunchUvisionCheck.setSelection(fbLaunchUvision);
		
		IProject selectedProject = null;
		// Scans the selection in order; the first element that resolves to a project wins, and a
		// plain resource ends the scan at once.
		if (fSelection != null && !fSelection.isEmpty()
				&& fSelection instanceof IStructuredSelection)
		{
			IStructuredSelection ssel = (IStructuredSelection) fSelection;
			if (ssel.size() != 0)
			{
				Object[] objs = ssel.toArray();
				for (int i = 0; i < objs.length; i++)
				{
					Object obj = objs[i];
					if (obj instanceof IResource)
					{
						IResource res = (IResource) obj;
						selectedProject = res.getProject();
						break;
					}
					else if (obj instanceof ICProject)
					{
						ICProject cproj = (ICProject) obj;
						selectedProject = cproj.getProject();
					}
					else if (obj instanceof ICElement)
					{
						ICElement e = (ICElement) obj;
						if (e != null && e.getCProject() != null)
							selectedProject = e.getCProject().getProject();
					}
					
					if (selectedProject != null)
						break;				
				}
			}
		}

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = root.getProjects();

		// Without a matching selection, the first workspace project is preselected.
		int selected = 0;
		
		for (int i = 0; i < projects.length; i++)
		{
			String txt = projects[i].getFullPath().toString();
			fProjectCombo.add(txt);
			if (selectedProject != null && selectedProject.equals(projects[i]))
				selected = i;
		}
		
		fCompilerCombo.select(0);
		fDbCombo.select(0);
		
		fDbCombo.setEnabled(fbLegacyEnabled);
		
		// The project is selected after the compiler and database combos have their defaults.
		fProjectCombo.select(selected);
	}

	/**
	 * Updates the control states and validates the page input.
	 */

	private void dialogChanged()
	{
		// Runs on every change: first it derives the control states from the fields, then it
		// validates.
		fDbCombo.setEnabled(fbLegacyEnabled);
		
		// The device text is editable only for Software Packs, and the Select button works only
		// for the legacy database, so one of the two is active unless ProjectInfo.xml is used.
		fDeviceText.setEditable(!fbUseProjectInfoXML && fnDatabase == 0);
		fDeviceSelectButton.setEnabled(!fbUseProjectInfoXML && fnDatabase != 0);
		
		fCompilerCombo.setEnabled(!fbUseProjectInfoXML);

		fUseMicroLibCheck.setEnabled(!fbUseProjectInfoXML && fnCompiler == 0);
		fUseMicroLibCheck.setSelection(!fbUseProjectInfoXML && fnCompiler == 0 && fbUseMicroLib);

		fMiscControls.setEnabled(!fbUseProjectInfoXML);
		
		// Auto-generation is only meaningful, and only shown checked, while ProjectInfo.xml is the
		// input.
		fAutoGenerateCheck.setSelection(fbUseProjectInfoXML && fbAutoGenerate);
		fAutoGenerateCheck.setEnabled(fbUseProjectInfoXML);
		
		// Show/hide PE config
		fProcessorExpertGroup.setVisible(fbHasProjectInfoXML);
		
		// Checks run in a fixed order, and the first failing one sets the error message and leaves
		// the page incomplete.
		String projectName = getProjectName();
		if (projectName.length() == 0)
		{
			updateStatus("Eclipse project must be specified");
			return;
		}

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
				projectName);

		String fileName = getUvprojName();

		if (project == null)
		{
			updateStatus("Eclipse project must exist");
			return;
		}

		if (!project.isAccessible())
		{
			updateStatus("Eclipse project must be writable");
			return;
		}

		if (fileName.length() == 0)
		{
			updateStatus("µVision project file must be specified");
			return;
		}
		// Backslashes count as separators, so "sub/Demo.uvprojx" and "sub\Demo.uvprojx" (separator
		// at index 3) are rejected. The search starts at index 1, so a separator only at index 0
		// is not caught here.
		if (fileName.replace('\\', '/').indexOf('/', 1) > 0)
		{
			updateStatus("µVision project file must be relative to Eclipse project");
			return;
		}
		
		// Verify file extension
		int dotLoc = fileName.lastIndexOf('.');
		// A name without a dot skips the extension check.
		if (dotLoc != -1)
		{
			String ext = fileName.substring(dotLoc + 1);
			if (!ext.equalsIgnoreCase("uvproj") && !ext.equalsIgnoreCase("uvprojx"))
			{
				updateStatus("µVision project file extension must be \"uvproj\" or \"uvprojx\"");
				return;
			}
		}

		if (fDeviceName == null || fDeviceName.isEmpty())
		{
			updateStatus("No device is selected");
			return;
		}
		updateStatus(null);
	}

	/**
	 * A null message clears the error and marks the page complete; any text marks it incomplete.
	 */
	private void updateStatus(String message)
	{
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getMiscControls()
	{
		if (fMiscControls != null)
			return fMiscControls.getText().trim();
		return null;
	}

	/**
	 * Reads the checkbox rather than fbUseMicroLib, so the result already reflects the compiler
	 * and ProjectInfo.xml rules; before the controls exist it returns false.
	 */
	public boolean isUseMicroLib()
	{
		if (fUseMicroLibCheck != null)
			return fUseMicroLibCheck.getSelection();
		return false;
	}
	
	/**
	 * Otherwise the standard rule applies, which needs a complete page and an existing next page.
	 */
	@Override
	public boolean canFlipToNextPage()
	{
		// No next page when ProjectInfo.xml is used as input
		if (isUseProjectInfoXMl())
			return false;
		
		return super.canFlipToNextPage();
	}
}
