/*
 * Builds and drives the Main tab of a launch configuration that debugs an application under
 * µVision. The tab collects an Eclipse project, an application file, a target device and a TCP
 * port. Device settings live in a .uvpdbg file, normally named after the configuration and
 * resolved in the plug-in state location; readUVpdbg loads it into fDevice, fDeviceName and
 * fDBIncludePath. setDefaults seeds a new configuration, and initializeFrom loads attributes into
 * the widgets, copying the .uvpdbg files when the configuration name differs. Each edit calls
 * updateLaunchConfigurationDialog, after which isValid checks the fields and enables buttons, and
 * performApply writes them back.
 */
package com.garroria.uv4.launcher.ui;

import com.garroria.uv4.UV4EXEAsyncRunner;
import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.UV4CorePlugIn;
import com.garroria.uv4.dialogs.FileResourceSelectionDialog;
import com.garroria.uv4.dialogs.ResourcePatternListSelectionDialog;
import com.garroria.uv4.launcher.UV4Launcher;
import com.garroria.uv4.utils.UV4File;
import com.garroria.uv4.utils.UV4ProjectUtils;
import com.garroria.uv4.utils.UVProjXMLReader;
import com.garroria.uv4.wizards.UVSelectDeviceWizard;
import com.garroria.uv4.wizards.UVSelectDeviceWizardDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class AxfLaunchMainTab extends AbstractLaunchConfigurationTab {

	private Group fProjectGroup;
	private Text fProjectText;
	private Button fProjectBrowseButton;

	private Group fAppGroup;
	private Text fAppText;
	private Button fAppBrowseButton;

	private Group fDeviceGroup;
	private Text fDeviceText;
	private Button fDeviceSelectButton;
	private Button fUvpdbgEditButton;

	private Group fConnectionGroup;
	private Label fPortLabel;
	private Text fPortText;

	/**
	 * Passed to FileResourceSelectionDialog so that browsing offers only files with these
	 * extensions.
	 */
	private static final String[] appExtensions = { "axf", "elf", "hex" };

	/**
	 * Bare file name such as "Blinky.uvpdbg", not a path; every use resolves it through
	 * UV4PlugIn.getUV4StateLocationFile. Null means the configuration has no usable .uvpdbg yet.
	 */
	private String fUvpDbg = null;

	/**
	 * Filled by readUVpdbg, by selectDevice or by the project lookup in isValid. isValid treats
	 * null or empty as "no device chosen".
	 */
	private String fDevice = null; // target device full string

	private String fDeviceName = null; // target device name

	/**
	 * Name of the configuration as last loaded or applied. performApply compares it with the
	 * working copy's name to detect a rename.
	 */
	private String fConfigName;

	/**
	 * Include path read from the .uvpdbg. It is cleared at the start of every readUVpdbg call, so
	 * a failed read also clears it before it is written to ATTR_DB_INCLUDE_PATH.
	 */
	private String fDBIncludePath = null;

	/**
	 * Refreshes the dialog on either kind of selection event, the same reaction the text fields
	 * give to edits.
	 */
	class DialogUpdaterSelectionListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
			updateLaunchConfigurationDialog();
		}

		public void widgetSelected(SelectionEvent e) {
			updateLaunchConfigurationDialog();
		}
	}

	/**
	 * Lays out four groups in a single column. Each editable text field calls
	 * updateLaunchConfigurationDialog on change, so validation and apply run again after every
	 * keystroke.
	 */
	@Override
	public void createControl(Composite parent) {

		Font font = parent.getFont();

		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 1;
		comp.setLayout(topLayout);
		comp.setFont(font);
		createVerticalSpacer(comp, 2);

		fProjectGroup = new Group(comp, SWT.NONE);
		fProjectGroup.setFont(font);
		fProjectGroup.setText("Eclipse project");
		fProjectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout projectGroupLayout = new GridLayout();
		projectGroupLayout.numColumns = 2;
		fProjectGroup.setLayout(projectGroupLayout);

		fProjectText = new Text(fProjectGroup, SWT.SINGLE | SWT.BORDER);
		fProjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fProjectText.setFont(font);
		fProjectText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		fProjectBrowseButton = createPushButton(fProjectGroup, "&Browse...", null);
		fProjectBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseForProject();
			}
		});

		fAppGroup = new Group(comp, SWT.NONE);
		fAppGroup.setFont(font);
		fAppGroup.setText("Application to debug");
		fAppGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout appGroupLayout = new GridLayout();
		appGroupLayout.numColumns = 2;
		fAppGroup.setLayout(appGroupLayout);

		fAppText = new Text(fAppGroup, SWT.SINGLE | SWT.BORDER);
		fAppText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fAppText.setFont(font);
		fAppText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		fAppBrowseButton = createPushButton(fAppGroup, "&Browse...", null);
		fAppBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseForApp();
			}
		});

		fDeviceGroup = new Group(comp, SWT.NONE);
		fDeviceGroup.setFont(font);
		fDeviceGroup.setText("Target device to debug application");
		fDeviceGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout uvpdbgGroupLayout = new GridLayout();
		uvpdbgGroupLayout.numColumns = 3;
		fDeviceGroup.setLayout(uvpdbgGroupLayout);
		// The device group has three columns. The read-only text spans two of them so that the
		// Select button takes the third.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		fDeviceText = new Text(fDeviceGroup, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		fDeviceText.setLayoutData(gd);
		fDeviceText.setFont(font);
		fDeviceSelectButton = createPushButton(fDeviceGroup, "&Select...", null);
		fDeviceSelectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectDevice();
			}
		});
		GridData gd2span = new GridData(GridData.FILL_HORIZONTAL);
		gd2span.horizontalSpan = 2;
		// Empty label filling the first two cells of the second row, so Target Options lines up
		// under Select.
		Label dummy = new Label(fDeviceGroup, SWT.NONE);
		dummy.setLayoutData(gd2span);
		fUvpdbgEditButton = createPushButton(fDeviceGroup, "Target &Options...", null);
		// Stays disabled until isValid has found a project, an application inside it and a device.
		fUvpdbgEditButton.setEnabled(false);
		fUvpdbgEditButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editUvpdbgFile();
			}
		});

		fConnectionGroup = new Group(comp, SWT.NONE);
		fConnectionGroup.setFont(font);
		fConnectionGroup.setText("Connection");
		fConnectionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout connectionGroupLayout = new GridLayout();
		connectionGroupLayout.numColumns = 2;
		fConnectionGroup.setLayout(connectionGroupLayout);

		fPortLabel = new Label(fConnectionGroup, SWT.NONE);
		fPortLabel.setFont(font);
		fPortLabel.setText("&Port number:");

		fPortText = new Text(fConnectionGroup, SWT.SINGLE | SWT.BORDER);
		fPortText.setFont(font);
		// Six characters are enough for the largest port, 65535; isValid enforces the actual
		// range.
		fPortText.setTextLimit(6);
		fPortText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		// accept digits only
		fPortText.addListener(SWT.Verify, new Listener() {

			// e.text holds only the inserted text. One non-digit vetoes the whole insertion, so
			// pasting "51a1" inserts nothing. Deletions carry empty text and pass.
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		});

	}

	/**
	 * Lists the workspace projects matching "*" and writes the chosen one's full path, such as
	 * "/Blinky", into the project field. Only the first result is used.
	 */
	protected void browseForProject() {

		ResourcePatternListSelectionDialog dialog = new ResourcePatternListSelectionDialog(getShell(),
				ResourcesPlugin.getWorkspace().getRoot(), IResource.PROJECT, "*");
		dialog.setTitle("Eclipse project file");
		dialog.setMessage("Select Eclipse project for launch configuration");

		if (dialog.open() == FileResourceSelectionDialog.OK) {
			Object[] objects = dialog.getResult();
			IProject project = (IProject) objects[0];

			if (project != null) {
				fProjectText.setText(project.getFullPath().toString());
			}
		}

	}

	/**
	 * Roots the file dialog at the named project when one is given, otherwise at the workspace
	 * root. The current file is preselected, and on OK both the project and the application fields
	 * are rewritten.
	 */
	protected void browseForApp() {

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IContainer container = root;
		IProject project = null;
		String app = fAppText.getText();
		String proj = fProjectText.getText().trim();
		if (proj.length() != 0) {
			project = root.getProject(proj);
			if (project != null) {
				container = project;
				if (app.length() > 0) {
					// Forms a workspace path for findMember: project "Blinky" and app
					// "obj/app.axf" become "Blinky/obj/app.axf".
					app = proj + "/" + app;
				}
			}
		}

		FileResourceSelectionDialog dialog = new FileResourceSelectionDialog(getShell(), container, appExtensions);
		if (app.length() > 0) {
			IPath path = new Path(app);
			IResource r = root.findMember(path);
			if (r != null) {
				// Only a file can be preselected; a folder at that path is ignored.
				if (r instanceof IFile) {
					IFile[] f = new IFile[1];
					f[0] = (IFile) root.findMember(path);
					dialog.setInitialSelections(f);
				}
			}
		}

		dialog.setTitle("Application to debug");
		dialog.setMessage("Select an application file to debug under µVision control");

		if (dialog.open() == FileResourceSelectionDialog.OK) {
			Object[] files = dialog.getResult();
			IFile file = (IFile) files[0];
			// The full workspace path serves only when the file has no project. Otherwise it is
			// replaced by the project-relative path, for example "/Blinky/obj/app.axf" becomes
			// "obj/app.axf".
			project = file.getProject();
			app = file.getFullPath().toString();
			if (project != null) {
				fProjectText.setText(project.getFullPath().toString());
				app = file.getProjectRelativePath().toString();
			}
			fAppText.setText(app);
		}
	}

	/**
	 * Runs only when the application file exists in the named project. The wizard starts from the
	 * current device name. Picking the same device again keeps the existing .uvpdbg. Any other
	 * choice creates a fresh one and reads it back, which refreshes the device fields.
	 */
	protected void selectDevice() {

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String proj = fProjectText.getText().trim();
		IProject project = root.getProject(proj);
		String app = fAppText.getText();
		IFile appFile = project.getFile(app);

		if (appFile != null && appFile.exists()) {
			// createUvpdbg receives the absolute OS path of the application, not the
			// project-relative text.
			app = appFile.getLocation().toOSString();
			// For device selection, uvpdbg may be not exist (if new value)
			String uvpdbg = fUvpDbg;

			if (uvpdbg == null || uvpdbg.isEmpty()) {
				// Falls back to the configuration-named file, for example "Blinky(app.axf)" gives
				// "Blinky(app.axf).uvpdbg".
				uvpdbg = fConfigName + ".uvpdbg";
			}

			UVSelectDeviceWizard wizard = new UVSelectDeviceWizard("Select Device to Debug Application");
			wizard.setInitialDeviceName(fDeviceName);
			UVSelectDeviceWizardDialog dialog = new UVSelectDeviceWizardDialog(getShell(), wizard);
			if (dialog.open() == UVSelectDeviceWizardDialog.OK) {
				String deviceName = wizard.getDeviceName();

				// Same device selected again: keep the existing uvpdbg
				if (fUvpDbg != null && !fUvpDbg.isEmpty() && fDeviceName.equalsIgnoreCase(deviceName)) {
					fDeviceName = deviceName;
					fDevice = wizard.getDevice();
					fDeviceText.setText(fDevice);
				} else {
					// readUVpdbg confirms the new file holds a device string. If it does not,
					// fUvpDbg becomes null, so apply and later edits see no .uvpdbg.
					UV4ProjectUtils.createUvpdbg(getShell(), uvpdbg, deviceName, app);
					if (readUVpdbg(uvpdbg)) {
						fUvpDbg = uvpdbg;
					} else {
						fUvpDbg = null;
					}
				}
			}
			// Refreshes the dialog whether or not the wizard was confirmed.
			updateLaunchConfigurationDialog();

		} else {
			updateLaunchConfigurationDialog();
		}
	}

	/**
	 * Builds a command line for UV4EXEAsyncRunner to edit the target options. It requires a device
	 * name and an existing application file, and rereads the .uvpdbg afterwards so the tab
	 * reflects any changed device.
	 */
	protected void editUvpdbgFile() {

		List<String> commandList = new ArrayList<String>();

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String proj = fProjectText.getText().trim();
		IProject project = root.getProject(proj);
		String uvpdbg = fUvpDbg;
		String app = fAppText.getText();
		IFile appFile = project.getFile(app);

		if (fDeviceName != null && !fDeviceName.isEmpty() && appFile != null && appFile.exists()) {

			if (uvpdbg == null || uvpdbg.isEmpty()) {
				uvpdbg = fConfigName + ".uvpdbg";
			}

			File file = UV4PlugIn.getUV4StateLocationFile(uvpdbg);
			// fAppText may be changed, and un-verified

			if (file == null || !file.exists()) {
				// "-n" is added only when the .uvpdbg does not exist yet, so the tool first
				// creates it for fDeviceName.
				commandList.add("-n"); // new uvpdbg with device selected
				commandList.add(fDeviceName);
			}

			String uvpdbgAbs = file.getAbsolutePath();
			commandList.add("-p"); // uvpdbg file
			commandList.add(uvpdbgAbs);

			// Passes the application path relative to the .uvpdbg's folder. With the file in
			// /state/uv4 and the app at /work/Blinky/obj/app.axf, "-a" gets
			// "../../work/Blinky/obj/app.axf".
			Path pApp = new Path(appFile.getLocation().toOSString());
			Path pUvpdbg = new Path(file.getParentFile().getAbsolutePath());
			IPath pRelApp = pApp.makeRelativeTo(pUvpdbg);
			app = pRelApp.toOSString();

			commandList.add("-a"); // application axf
			commandList.add(app);

			commandList.add("-e"); // edit uvpdbg settings

			UV4EXEAsyncRunner asyncRunner = new UV4EXEAsyncRunner(commandList, getControl());

			// run reports success as a boolean; on failure its error message is appended to the
			// dialog text.
			boolean bSuccess = asyncRunner.run();
			String errorMessage = asyncRunner.getErrorMessage();

			if (!bSuccess) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setText("Error editing debug options");

				String message = "Editing debug options failed:\n";
				message += errorMessage;

				messageBox.setMessage(message);
				messageBox.open();
			}

			// The file is reread whether or not the run succeeded. A file without a device string
			// drops the reference.
			if (readUVpdbg(uvpdbg)) {
				fUvpDbg = uvpdbg;
			} else {
				fUvpDbg = null;
			}

		} else {
			updateLaunchConfigurationDialog();
		}
	}

	@Override
	public Image getImage() {
		return UV4PlugIn.getImage("UV4C.png");
	}

	@Override
	public String getName() {
		return "Main";
	}

	/**
	 * Parses the state-location file with UVProjXMLReader and takes entry 0. It returns true only
	 * when a full device string is found, and only then updates fDeviceName and the device text.
	 * The include path is taken even when the device string is missing.
	 */
	private boolean readUVpdbg(String uvpdbg) {
		fDBIncludePath = null;

		if (uvpdbg == null || uvpdbg.isEmpty()) {
			return false;
		}

		File file = UV4PlugIn.getUV4StateLocationFile(uvpdbg);
		if (file != null && file.exists()) {
			UVProjXMLReader reader = new UVProjXMLReader();
			if (reader.read(file)) {
				fDevice = reader.getFullDeviceString(0);
				fDBIncludePath = reader.getIncludePath(0);
				if (fDevice != null) {
					fDeviceName = reader.getDeviceName(0);
					fDeviceText.setText(fDevice);
				}
				if (fDevice != null) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Loads the stored attributes into the widgets. The port defaults to 5101, and an empty
	 * .uvpdbg attribute is normalized to null.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {

			fConfigName = configuration.getName(); // For configuration name copied

			String proj = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");
			fProjectText.setText(proj);

			String app = configuration.getAttribute(UV4CorePlugIn.ATTR_AXF_PROGRAM, "");
			fAppText.setText(app);

			int port = configuration.getAttribute(UV4CorePlugIn.ATTR_UV4_PORT, 5101);

			String s = String.valueOf(port);
			if (s.isEmpty()) {
				s = "5101"; // default port
			}

			fPortText.setText(s);

			fUvpDbg = configuration.getAttribute(UV4CorePlugIn.ATTR_UVPROJ_FILE, "");

			if (fUvpDbg == null || fUvpDbg.isEmpty()) {
				fUvpDbg = null;
			} else {
				// if configuration key name changed, keep same uvpdbg,
				// re-save to launch configuration
				if (!fConfigName.equalsIgnoreCase(fUvpDbg.replace(".uvpdbg", ""))) {
					String oldUvpdbg = fUvpDbg;
					String newUvpdbg = fConfigName + ".uvpdbg";
					fUvpDbg = newUvpdbg;

					File oldFile = UV4PlugIn.getUV4StateLocationFile(oldUvpdbg);
					File newFile = UV4PlugIn.getUV4StateLocationFile(newUvpdbg);

					// copy uvpdbg first
					if (oldUvpdbg.isEmpty() || oldFile == null || !oldFile.exists()) {
						fUvpDbg = null;
						return;
					} else {
						UV4File.copyFile(oldFile, newFile);
					}

					// copy .uvoptd, .uvgui when uvpdbg exist
					String oldUvoptd = oldUvpdbg.replace("uvpdbg", "uvoptd");
					String newUvoptd = newUvpdbg.replace("uvpdbg", "uvoptd");
					oldFile = UV4PlugIn.getUV4StateLocationFile(oldUvoptd);
					newFile = UV4PlugIn.getUV4StateLocationFile(newUvoptd);
					if (oldFile != null && oldFile.exists()) {
						UV4File.copyFile(oldFile, newFile);
					}

					String oldGUI = oldUvpdbg.replace("uvpdbg", "uvgui");
					String newGUI = newUvpdbg.replace("uvpdbg", "uvgui");
					oldFile = UV4PlugIn.getUV4StateLocationFile(oldGUI);
					newFile = UV4PlugIn.getUV4StateLocationFile(newGUI);
					if (oldFile != null && oldFile.exists()) {
						UV4File.copyFile(oldFile, newFile);
					}

				}

				// Fills the device text and include path from the file; a failed read drops the
				// reference.
				if (!readUVpdbg(fUvpDbg)) {
					fUvpDbg = null;
				}
			}
		} catch (CoreException e) {
			// Attribute read failures surface as the tab's error message instead of propagating.
			setErrorMessage(e.getMessage());
		} catch (IOException e) {
			setErrorMessage(e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Writes the fields back to the working copy. Empty project or application text is stored as
	 * null, which removes the attribute.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		String configName = configuration.getName();

		String proj = fProjectText.getText().trim();
		if (proj.length() == 0) {
			proj = null;
		}
		configuration.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", proj);

		String app = fAppText.getText().trim();
		if (app.length() == 0) {
			app = null;
		}
		configuration.setAttribute(UV4CorePlugIn.ATTR_AXF_PROGRAM, app);

		// .uvpdbg bookkeeping needs both a project and an application.
		if (app != null && proj != null) {
			// On a rename, the files are moved rather than copied, and fConfigName is updated so
			// the next apply does not rename again.
			if (fUvpDbg != null && !fUvpDbg.isEmpty() && !configName.equalsIgnoreCase(fConfigName)) {
				// Configuration name changed, rename .uvpdbg and its companion files
				String oldUvpdbg = fUvpDbg;

				fConfigName = configName;
				fUvpDbg = fConfigName + ".uvpdbg";

				File oldFile = UV4PlugIn.getUV4StateLocationFile(oldUvpdbg);
				File newFile = UV4PlugIn.getUV4StateLocationFile(fUvpDbg);
				if (oldFile != null && oldFile.exists()) {
					oldFile.renameTo(newFile);
				}

				// .uvoptd
				String oldUvoptd = oldUvpdbg.replace("uvpdbg", "uvoptd");
				String newUvoptd = fUvpDbg.replace("uvpdbg", "uvoptd");
				oldFile = UV4PlugIn.getUV4StateLocationFile(oldUvoptd);
				newFile = UV4PlugIn.getUV4StateLocationFile(newUvoptd);
				if (oldFile != null && oldFile.exists()) {
					oldFile.renameTo(newFile);
				}

				// .uvgui
				String oldGUI = oldUvpdbg.replace("uvpdbg", "uvgui");
				String newGUI = fUvpDbg.replace("uvpdbg", "uvgui");
				oldFile = UV4PlugIn.getUV4StateLocationFile(oldGUI);
				newFile = UV4PlugIn.getUV4StateLocationFile(newGUI);
				if (oldFile != null && oldFile.exists()) {
					oldFile.renameTo(newFile);
				}

			} else if (fUvpDbg == null || fUvpDbg.isEmpty()) {
				// Not uvpdbg select but debug, create using default
				if (fDeviceName != null && !fDeviceName.isEmpty()) {
					fConfigName = configName;
					fUvpDbg = fConfigName + ".uvpdbg";
					UV4ProjectUtils.createUvpdbg(getShell(), fUvpDbg, fDeviceName, app.toString());
				}
			}
		}

		try {
			// A parse failure leaves the stored port unchanged; isValid reports the bad text.
			int port = Integer.parseInt(fPortText.getText());
			configuration.setAttribute(UV4CorePlugIn.ATTR_UV4_PORT, port);
		} catch (Exception e) {
		}

		// A null fUvpDbg removes the attribute, so a later initializeFrom sees an empty value.
		configuration.setAttribute(UV4CorePlugIn.ATTR_UVPROJ_FILE, fUvpDbg);
		// Add Eclipse debugger settings
		configuration.setAttribute(UV4CorePlugIn.ATTR_DB_INCLUDE_PATH, fDBIncludePath);
		configuration.setAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN", false);

		try {
			int port = Integer.parseInt(fPortText.getText());
			configuration.setAttribute(UV4CorePlugIn.ATTR_UV4_PORT, port);
		} catch (Exception e) {
		}

	}

	/**
	 * Clears messages and disables both device buttons, then checks the project, application,
	 * device and port in that order, stopping at the first failure. Select is re-enabled once the
	 * application is found in the project, and Target Options once a device is known. It can also
	 * set the device from the project as a side effect.
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {
		setErrorMessage(null);
		setMessage(null);

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = null;
		fUvpdbgEditButton.setEnabled(false);
		fDeviceSelectButton.setEnabled(false);
		if (fDevice == null || fDevice.isEmpty()) {
			// Placeholder shown in the read-only field while no device string is set.
			fDeviceText.setText("<Please select target device>");
		}

		String proj = fProjectText.getText().trim();
		if (proj.length() > 0) {
			project = root.getProject(proj);
			if (project == null) {
				setErrorMessage("Specified project does not exist in the workspace");
				return false;
			}
		} else {
			// A missing project is reported as a plain message, not an error, but still makes the
			// tab invalid.
			setMessage("Project is not specified");
			return false;
		}

		String app = fAppText.getText();
		if (app.length() > 0) {
			// Same workspace-path form as in browseForApp, such as "Blinky/obj/app.axf".
			app = proj + "/" + app;
			IPath path = new Path(app);
			if (!(root.findMember(path) instanceof IFile)) {
				setErrorMessage("Specified application file does not exist");
				return false;
			} else {
				IFile f = (IFile) root.findMember(path);
				if (!f.getProject().equals(project)) {
					setErrorMessage("Specified application belongs to another Eclipse project");
					return false;
				}
				// file exist with the project
				fDeviceSelectButton.setEnabled(true);

				if (fDevice == null || fDevice.isEmpty()) {
					// Take the device from a DAVE project if available
					if (UV4ProjectUtils.isDaveProject(project)) {
						// Device name read from the project's own settings. A fixed vendor suffix
						// is added to form the display string.
						fDeviceName = UV4ProjectUtils.getDeviceFromDave(project);
						if (fDeviceName != null && !fDeviceName.isEmpty()) {
							fDevice = fDeviceName + " (Infineon)";
							fDeviceText.setText(fDevice);
						}
					}

					// A failed lookup leaves the name null instead of empty, matching the other
					// "no device" states.
					if (fDeviceName == null || fDeviceName.isEmpty()) {
						fDeviceName = null;
						setErrorMessage("Target device is not specified");
						return false;
					}
				}

				fUvpdbgEditButton.setEnabled(true);
			}
		} else {
			setErrorMessage("Application file is not specified");
			return false;
		}

		String sPort = fPortText.getText();
		Integer port = null;
		try {
			// Read as decimal, as performApply stores it: "010" is port 10.
			port = Integer.parseInt(sPort);
		} catch (Exception e) {
			port = null;
		}

		// Zero and numbers above the last TCP port are rejected. An empty field also lands here
		// because parseInt throws.
		if (port == null || port <= 0 || port > 65535) {
			setErrorMessage("Invalid port - please enter a positive decimal number");
			return false;
		}

		return true;
	}

	/**
	 * Seeds a new configuration from the active window's selection. The first selected resource
	 * for which findAppFile returns a file sets the project, the application and a name such as
	 * "Blinky(app.axf)". Otherwise the name stays "uVisionAppDebug".
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ISelection selection = window.getSelectionService().getSelection();

		String projectPath = "";
		String app = "";
		String fileName = "";
		String configName = "uVisionAppDebug";

		if (selection != null && selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			Object[] objs = ssel.toArray();

			IFile file = null;
			for (int i = 0; i < objs.length; i++) {
				Object obj = objs[i];
				if (obj instanceof IResource) {
					file = UV4ProjectUtils.findAppFile((IResource) obj);
					if (file != null) // found file by order
						break;
				}
			}

			if (file != null) {
				IProject project = file.getProject();

				projectPath = project.getFullPath().toString();
				app = file.getProjectRelativePath().toString();

				// default name includes the application file name
				fileName = file.getName();
				configName = project.getName() + "(" + fileName + ")";
			}
		}

		// newly created configuration may conflict with
		// existing launch configuration
		configName = UV4Launcher.getUniqueConfigurationName(configName);
		configuration.rename(configName);

		configuration.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", projectPath);
		// No .uvpdbg exists yet; one is created once a device is chosen or on apply with a known
		// device.
		configuration.setAttribute(UV4CorePlugIn.ATTR_UVPROJ_FILE, "");
		configuration.setAttribute(UV4CorePlugIn.ATTR_AXF_PROGRAM, app);
		int port = 5101;
		configuration.setAttribute(UV4CorePlugIn.ATTR_UV4_PORT, port);
		// Add Eclipse debugger settings
		configuration.setAttribute(UV4CorePlugIn.ATTR_DB_INCLUDE_PATH, "");
		configuration.setAttribute(IDebugUIConstants.ATTR_CAPTURE_IN_CONSOLE, false);
		configuration.setAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN", false);

	}

}
