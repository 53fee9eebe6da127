/*
 * Drives the UV4 project wizard through a WizardDialog, taking it from the workbench New and
 * Export wizard registries. The written .uvprojx is read back with UVProjXMLReader to check the
 * device, toolset, MicroLIB, options, include paths, files and linker script. Each test opens the
 * wizard with open, which keeps the dialog and the wizard in fields so that closeWizard can close
 * a dialog left open by a failing test. Before each test, preferences sets the UV4 executable, a
 * one-device database and MicroLIB on. A modal dialog opened by Finish or Browse blocks the press,
 * so onDialog must be armed before that press.
 */
package com.garroria.uv4.tests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.dialogs.ResourcePatternListSelectionDialog;
import com.garroria.uv4.tests.CdbFile;
import com.garroria.uv4.utils.UVProjXMLReader;

/**
 * The UV4 project wizard as File > New and File > Export register it, the Processor Expert
 * auto-export, and UV4's import failures as the wizard reports them.
 */
public class UVProjWizardTest extends LaunchFixture
{
	/**
	 * The %s is replaced by the device name. The result describes one ARM-ADS target with one
	 * source file.
	 */
	static final String INFO = "<Project><Targets><Target><ToolsetName>ARM-ADS</ToolsetName><TargetOption><TargetCommonOption>"
		+ "<Device>%s</Device></TargetCommonOption></TargetOption><Groups><Group><GroupName>src</GroupName><Files><File>"
		+ "<FileName>main.c</FileName><FileType>1</FileType><FilePath>./main.c</FilePath></File></Files></Group></Groups></Target></Targets></Project>";

	/** The end of the wizard's own heading of an import failure. */
	static final String ERROR = " project file:\n";

	/**
	 * The test thread's display, captured when the test instance is created. The timers of
	 * onDialog run on it.
	 */
	Display fDisplay = Display.getCurrent();
	WizardDialog fDialog;
	IWorkbenchWizard fWizard;

	@BeforeEach
	public void preferences() throws Exception
	{
		IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
		store.setValue("com.garroria.uv4.UV4ExePath", System.getProperty("uv4.exe"));
		store.setValue("com.garroria.uv4.UV4DBPath", new CdbFile().device("ACME", "AC100", 4, "Cortex-M3", "CPU", "IRAM(0x20000000,0x5000)")
			.write(File.createTempFile("devices", ".cdb")).getPath());
		// MicroLIB is on in the preferences, yet the gcc export below still writes it off.
		store.setValue("com.garroria.uv4.UseMicroLib", true);
	}

	@AfterEach
	public void closeWizard()
	{
		// getShell is null once the dialog has closed, so only a dialog that is still open is
		// closed here.
		if (fDialog != null && fDialog.getShell() != null)
			fDialog.close();
	}

	@Test
	public void newWizardWritesArmProjectWithTypedDeviceAndOpensIt() throws Exception
	{
		IProject project = cProject("wizArm");
		IWizardPage main = open(PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("com.garroria.uv4.wizards.UVProjWizard").createWizard(), project);
		// Without a device the page is incomplete and Finish is unavailable.
		assertFalse(main.isPageComplete());
		assertEquals("No device is selected", main.getErrorMessage());
		assertFalse(fWizard.canFinish());

		// By creation order, the second Text takes the device and the third takes the misc
		// controls.
		RegistrationTest.find(main.getControl(), Text.class).get(1).setText("AC100");
		assertTrue(main.isPageComplete(), main.getErrorMessage());
		check(main, "Use MicroLIB", true);
		check(main, "Launch", true);
		RegistrationTest.find(main.getControl(), Text.class).get(2).setText("--c99 -O1");
		RegistrationTest.press(fDialog.getShell(), IDialogConstants.FINISH_ID);
		// An OK return code means Finish succeeded and the dialog closed.
		assertEquals(Window.OK, fDialog.getReturnCode());

		IFile uvproj = project.getFile("wizArm.uvprojx");
		assertTrue(uvproj.exists());
		UVProjXMLReader reader = read(uvproj);
		assertEquals("AC100", reader.getDeviceName(0));
		assertEquals("ARM-ADS", reader.getToolset(0));
		assertTrue(reader.isUseMicroLib(0));
		assertEquals("--c99 -O1", reader.getMiscControls(0));
		String text = Files.readString(uvproj.getLocation().toFile().toPath());
		// the ARM compiler drops the gcc include path
		assertTrue(text.contains("<IncludePath>inc</IncludePath>"), text);
		// Source and header files appear with paths relative to the project, including those in
		// subfolders.
		assertTrue(text.contains("<FilePath>./main.c</FilePath>") && text.contains("<FilePath>./inc/board.h</FilePath>")
			&& text.contains("<FilePath>./src/util.c</FilePath>"), text);

		// "Launch on Finish" opens the project file in UV4, which stays open until killed
		String path = uvproj.getLocation().toOSString();
		// A one-element array lets the polling lambda hand the process it found back to the test.
		ProcessHandle[] uv4 = new ProcessHandle[1];
		// Looks for a child of the test JVM whose command line ends with -p and the project file.
		// It is destroyed because UV4 would stay open after the test.
		waitFor(() -> (uv4[0] = ProcessHandle.current().children()
			.filter(p -> p.info().arguments().map(a -> String.join(" ", a).endsWith("-p " + path)).orElse(false))
			.findFirst().orElse(null)) != null);
		uv4[0].destroy();
	}

	@Test
	public void exportWizardWritesGccProjectWithTheProjectsLinkerScript() throws Exception
	{
		IProject project = cProject("wizGcc", "aaa.ld", "wizGcc.ld", "old.uvprojx");
		// an include path that opens a quote and does not close it is left out
		write(project.getFile(CoreModel.INCLUDES_FILE), "${workspace_loc:/wizGcc/inc}\n${workspace_loc:/wizGcc/gcc}\n\"${workspace_loc:/wizGcc/src}\n");
		IWizardPage main = open(PlatformUI.getWorkbench().getExportWizardRegistry().findWizard("com.garroria.uv4.wizards.UVProjExportWizard").createWizard(), project);
		// Browse offers the project files of both extensions
		List<String> listed = new ArrayList<>();
		// Armed before Browse because the selection dialog blocks the click. Its table fills in
		// the background, so the test waits up to 5000 ms; if interrupted, it records whatever is
		// listed by then.
		onDialog(ResourcePatternListSelectionDialog.class, s ->
		{
			Table names = RegistrationTest.find(s, Table.class).get(0);
			try
			{
				waitFor(() -> names.getItemCount() > 0, 5000);
			}
			catch (InterruptedException e)
			{
			}
			for (TableItem item : names.getItems())
				listed.add(item.getText());
		});
		for (Button b : RegistrationTest.find(main.getControl(), Button.class))
			if (b.getText().equals("Browse..."))
				b.notifyListeners(SWT.Selection, new Event());
		assertTrue(listed.contains("old.uvprojx"), listed.toString());
		RegistrationTest.find(main.getControl(), Text.class).get(1).setText("AC100");
		// The second entry of the third Combo selects the toolset that the reader reports as
		// ARM-GNU.
		RegistrationTest.find(main.getControl(), Combo.class).get(2).select(1);
		check(main, "Launch", false);
		RegistrationTest.press(fDialog.getShell(), IDialogConstants.FINISH_ID);
		assertEquals(Window.OK, fDialog.getReturnCode());

		IFile uvproj = project.getFile("wizGcc.uvprojx");
		UVProjXMLReader reader = read(uvproj);
		assertEquals("AC100", reader.getDeviceName(0));
		assertEquals("ARM-GNU", reader.getToolset(0));
		assertFalse(reader.isUseMicroLib(0));
		String text = Files.readString(uvproj.getLocation().toFile().toPath());
		// Include paths are joined with ';'. The src entry, with its unclosed quote, is missing.
		assertTrue(text.contains("<IncludePath>inc;gcc</IncludePath>"), text);
		// Of the two linker scripts, only the one named after the project is written.
		assertTrue(text.contains(">wizGcc.ld<") && !text.contains("aaa.ld"), text);
	}

	@Test
	public void processorExpertProjectIsReexportedWhileRegistered() throws Exception
	{
		IProject project = project("wizPE");
		IFile info = write(project.getFile("ProjectInfo.xml"), String.format(INFO, "AC100"));
		IWizardPage main = open(PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("com.garroria.uv4.wizards.UVProjWizard").createWizard(), project);
		// Turning this option on registers the project for auto-export.
		check(main, "Automatically update", true);
		check(main, "Launch", false);
		RegistrationTest.press(fDialog.getShell(), IDialogConstants.FINISH_ID);
		assertEquals(Window.OK, fDialog.getReturnCode());
		UV4PlugIn plugin = UV4PlugIn.getDefault();
		assertTrue(plugin.isProjectAutoExported("wizPE"));
		IFile uvproj = project.getFile("wizPE.uvprojx");
		assertEquals("AC100", read(uvproj).getDeviceName(0));

		write(info, String.format(INFO, "AC200"));
		// Rewriting ProjectInfo.xml makes the plug-in export the project file again, so the device
		// changes without the wizard.
		waitFor(() -> "AC200".equals(read(uvproj).getDeviceName(0)));

		// the save participant stores the list; read again, the registration is there
		File ini = UV4PlugIn.getUV4StateLocationFile("autoExport.ini");
		// The file is deleted so that its reappearance shows the workspace save wrote it.
		ini.delete();
		ResourcesPlugin.getWorkspace().save(true, null);
		assertTrue(ini.exists());
		assertTrue(plugin.readAutoExportedProjectsMap());
		assertTrue(plugin.isProjectAutoExported("wizPE"));

		plugin.removeProjectFromAutoExport("wizPE");
		write(info, String.format(INFO, "AC300"));
		// Once unregistered, a change to ProjectInfo.xml must leave the project file alone.
		// waitFor gives false when its 2000 ms pass without the condition.
		assertFalse(waitFor(() -> !"AC200".equals(read(uvproj).getDeviceName(0)), 2000));
		// The removal is persisted so the stored list no longer names the project.
		plugin.writeAutoExportedProjectsMap();
	}

	@Test
	public void cancelWithNoProjectChosenClosesTheWizard() throws Exception
	{
		// With every project deleted, the wizard has no project to select.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			project.delete(true, true, null);
		IWizardPage main = open(PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("com.garroria.uv4.wizards.UVProjWizard").createWizard(), null);
		assertEquals("Eclipse project must be specified", main.getErrorMessage());
		RegistrationTest.press(fDialog.getShell(), IDialogConstants.CANCEL_ID);
		// Cancel closes the dialog even with the page in error, leaving it without a shell.
		assertTrue(fDialog.getShell() == null);
	}

	@Test
	public void importFailuresReachTheUser() throws Exception
	{
		IProject project = project("wizFail");
		IFile info = write(project.getFile("ProjectInfo.xml"), String.format(INFO, "AC100"));
		// a folder where the project file goes cannot be written: UV4 exits 11
		project.getFolder("wizFail.uvprojx").create(true, true, null);
		String message = finishWithError(project);
		// The message must end with the wizard's heading followed by UV4's own text naming the
		// file.
		assertTrue(message.endsWith(ERROR + "Cannot open file '" + project.getLocation().append("wizFail.uvprojx").toOSString()
			+ "' for writing"), message);
		project.getFolder("wizFail.uvprojx").delete(true, null);
		// an import XML that does not parse: UV4 exits 15
		write(info, "<Project>");
		message = finishWithError(project);
		assertTrue(message.endsWith(ERROR + "Error reading XML file '" + info.getLocation().toOSString() + "'"), message);
	}

	/** Presses Finish and returns the text of the error dialog the wizard opens. */
	String finishWithError(IProject project) throws Exception
	{
		// Launch is turned off so a failure leaves no UV4 window. onDialog collects the error
		// dialog's title and labels. The wizard must stay open after the failed Finish before it
		// is closed here.
		IWizardPage main = open(PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("com.garroria.uv4.wizards.UVProjWizard").createWizard(), project);
		check(main, "Launch", false);
		StringBuilder message = new StringBuilder();
		onDialog(MessageDialog.class, s ->
		{
			message.append(s.getText() + ": ");
			for (Label l : RegistrationTest.find(s, Label.class))
				message.append(l.getText());
		});
		RegistrationTest.press(fDialog.getShell(), IDialogConstants.FINISH_ID);
		assertFalse(fDialog.getShell().isDisposed());
		fDialog.close();
		return message.toString();
	}

	IWizardPage open(IWorkbenchWizard wizard, IProject project)
	{
		fWizard = wizard;
		wizard.init(PlatformUI.getWorkbench(), project == null ? StructuredSelection.EMPTY : new StructuredSelection(project));
		fDialog = new WizardDialog(null, wizard);
		fDialog.setBlockOnOpen(false);
		fDialog.open();
		return fDialog.getCurrentPage();
	}

	/** Runs action on the dialog of that type once it is open (it blocks the caller), then closes it. */
	void onDialog(Class<?> type, Consumer<Shell> action)
	{
		// Polls every 50 ms for up to 400 runs, about 20 s. A matching shell gets the action and
		// is then closed, even if the action throws, and the polling stops. Otherwise the runnable
		// schedules itself again until its tries run out.
		fDisplay.timerExec(50, new Runnable()
		{
			int fTries = 400;

			public void run()
			{
				for (Shell s : fDisplay.getShells())
					if (type.isInstance(s.getData()))
						try
						{
							action.accept(s);
							return;
						}
						finally
						{
							if (!s.isDisposed())
								s.close();
						}
				if (--fTries > 0)
					fDisplay.timerExec(50, this);
			}
		});
	}

	static UVProjXMLReader read(IFile file)
	{
		UVProjXMLReader reader = new UVProjXMLReader();
		// The result of read is ignored. After a failed read the reader holds no targets, which
		// callers see through its getters.
		reader.read(file.getLocation().toFile());
		return reader;
	}

	/** A C project with sources, headers, an include folder and a gcc one on its include path. */
	static IProject cProject(String name, String... more) throws Exception
	{
		// The names in "more" are written as empty files. The includes file lists inc and gcc
		// through workspace_loc variables, and the C nature is set on the project's description.
		IProject project = project(name, "main.c", "inc/", "inc/board.h", "src/", "src/util.c", "gcc/", ".settings/");
		for (String path : more)
			write(project.getFile(path), "");
		write(project.getFile(CoreModel.INCLUDES_FILE), "${workspace_loc:/" + name + "/inc}\n${workspace_loc:/" + name + "/gcc}\n");
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { CoreModel.C_NATURE_ID });
		project.setDescription(description, null);
		return project;
	}

	static void check(IWizardPage page, String label, boolean on)
	{
		// Every button whose text starts with the label is set. setSelection sends no event, so
		// Selection is fired for the page's listeners to see the change.
		for (Button b : RegistrationTest.find(page.getControl(), Button.class))
			if (b.getText().startsWith(label))
			{
				b.setSelection(on);
				b.notifyListeners(SWT.Selection, new Event());
			}
	}

}
