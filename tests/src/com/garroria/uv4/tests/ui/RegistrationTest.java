/*
 * Checks what the plug-in registers in plugin.xml by driving the real SWT widgets. The preference
 * page is opened through PreferencesUtil, and the axf launch tab is created from its registered
 * tab group and filled in. The device wizard runs against a temporary device database written by
 * CdbFile, and the property tester is reached through a parsed core expression. Widgets are found
 * by type and creation order with find, and dialog buttons are pressed with press; the other UI
 * tests reuse both helpers. The tests therefore break if a page reorders its Text fields. Each
 * test sets the preferences it needs because the store is shared by all tests.
 */
package com.garroria.uv4.tests.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.UV4PreferencePage;
import com.garroria.uv4.tests.CdbFile;
import com.garroria.uv4.utils.UVProjXMLReader;
import com.garroria.uv4.uvsc.UVSCPlugIn;
import com.garroria.uv4.wizards.UVSelectDeviceWizard;
import com.garroria.uv4.wizards.UVSelectDeviceWizardDialog;

/** What plugin.xml registers: preference page, axf launch tab with the device wizard, property tester. */
public class RegistrationTest extends LaunchFixture
{
	/**
	 * Preference keys for the UV4 executable path and the device database path.
	 */
	static final String EXE = "com.garroria.uv4.UV4ExePath", DB = "com.garroria.uv4.UV4DBPath";

	@Test
	public void preferencePageStoresBothPaths() throws Exception
	{
		IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
		// Both values are cleared first, so the assertions show that the dialog wrote them rather
		// than an earlier test.
		store.setValue(EXE, "");
		store.setValue(DB, "");
		String exe = System.getProperty("uv4.exe"), cdb = cdb().getPath();
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.garroria.uv4.UV4PreferencePage", null, null);
		// A non-blocking open keeps control on the test thread so the fields can be filled before
		// OK is pressed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertTrue(dialog.getSelectedPage() instanceof UV4PreferencePage);
		List<Text> texts = find(((PreferencePage) dialog.getSelectedPage()).getControl(), Text.class);
		// By creation order, the first Text holds the executable and the second holds the
		// database.
		texts.get(0).setText(exe);
		texts.get(1).setText(cdb);
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals(exe, store.getString(EXE));
		assertEquals(cdb, store.getString(DB));
	}

	@Test
	public void axfTabStoresProjectApplicationAndPickedDevice() throws Exception
	{
		IPreferenceStore store = UV4PlugIn.getDefault().getPreferenceStore();
		store.setValue(EXE, System.getProperty("uv4.exe"));
		store.setValue(DB, cdb().getPath());
		// An empty file is enough for the application to count as present.
		IFile app = write(project("axfProj").getFile("Debug/main.axf"), "");
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.garroria.uv4.axflauncher");
		ILaunchConfigurationTabGroup group = null;
		// The tab group contributed for this configuration type is looked up through the extension
		// registry. The last matching element wins.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchConfigurationTabGroups"))
			if (type.getIdentifier().equals(e.getAttribute("type")))
				group = (ILaunchConfigurationTabGroup) e.createExecutableExtension("class");
		group.createTabs(null, "debug");
		ILaunchConfigurationTab tab = group.getTabs()[0];
		Shell shell = new Shell();
		tab.createControl(shell);
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, "axfTab");
		group.setDefaults(wc);
		tab.initializeFrom(wc);
		List<Text> texts = find(tab.getControl(), Text.class);
		texts.get(0).setText("/axfProj");
		texts.get(1).setText("Debug/main.axf");
		// With a project and an application but no device, the tab is invalid and reports this
		// message.
		assertFalse(tab.isValid(wc));
		assertEquals("Target device is not specified", tab.getErrorMessage());

		// the device wizard: filter on the device's name, which selects it, then Finish
		Display display = shell.getDisplay();
		// The Select click below opens the device wizard and blocks until it closes. This runnable
		// is queued first so that it runs inside that dialog's event loop, drives the dialog and
		// ends it.
		display.asyncExec(() ->
		{
			for (Shell s : display.getShells())
				if (s.getData() instanceof UVSelectDeviceWizardDialog)
					try
					{
						for (Text t : find(s, Text.class))
							if ((t.getStyle() & SWT.SEARCH) != 0)
							{
								// the filter takes what is typed as plain text
								t.setText("AC100(");
								t.notifyListeners(SWT.KeyUp, new Event());
								assertEquals(0, find(s, Tree.class).get(0).getItemCount());
								// Clearing the filter before typing the plain name restores the
								// full list that "AC100" is then filtered from.
								t.setText("");
								t.notifyListeners(SWT.KeyUp, new Event());
								t.setText("AC100");
								t.notifyListeners(SWT.KeyUp, new Event());
							}
						// Finish stores the device. The finally block closes the dialog if it is
						// still open, so a failed assertion cannot leave the modal dialog blocking
						// the test.
						press(s, IDialogConstants.FINISH_ID);
					}
					finally
					{
						if (!s.isDisposed())
							s.close();
					}
		});
		// Only an enabled Select button is clicked, because the button may stay disabled until the
		// fields above are valid.
		for (Button b : find(tab.getControl(), Button.class))
			if (b.getText().equals("&Select...") && b.isEnabled())
				b.notifyListeners(SWT.Selection, new Event());

		assertTrue(tab.isValid(wc), tab.getErrorMessage());
		tab.performApply(wc);
		// the dialog opened again on the configuration shows the device read from the .uvpdbg
		group.createTabs(null, "debug");
		tab = group.getTabs()[0];
		tab.createControl(shell);
		tab.initializeFrom(wc);
		assertTrue(tab.isValid(wc), tab.getErrorMessage());
		assertEquals("AC100", find(tab.getControl(), Text.class).get(2).getText());
		shell.dispose();
		assertEquals("/axfProj", wc.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""));
		assertEquals("Debug/main.axf", wc.getAttribute("com.garroria.uv4.core.ATTR_AXF_PROGRAM", ""));
		// ATTR_UVPROJ_FILE holds the name of the .uvpdbg file inside the plug-in state location.
		File uvpdbg = UV4PlugIn.getUV4StateLocationFile(wc.getAttribute("com.garroria.uv4.core.ATTR_UVPROJ_FILE", ""));
		UVProjXMLReader reader = new UVProjXMLReader();
		assertTrue(reader.read(uvpdbg));
		assertEquals("AC100", reader.getDeviceName(0));
		Matcher m = Pattern.compile("<Application>(.*)</Application>").matcher(Files.readString(uvpdbg.toPath()));
		assertTrue(m.find());
		// The Application element is relative to the .uvpdbg's folder. Resolving it there and
		// canonicalizing both sides must reach the application file.
		assertEquals(app.getLocation().toFile().getCanonicalFile(), new File(uvpdbg.getParentFile(), m.group(1)).getCanonicalFile());
	}

	@Test
	public void deviceWizardTakesTheDeviceFromAnotherListedDatabase() throws Exception
	{
		// no database in the preferences, and UV4's tools.ini lists one that holds the device
		UV4PlugIn.getDefault().getPreferenceStore().setValue(DB, "");
		// The tools.ini path and a database copied into the Keil folder, joined with a backslash.
		File ini = new File(UVSCPlugIn.getToolsIniPath()), listed = new File(UVSCPlugIn.getKeilPath() + "\\listed.cdb");
		Files.copy(cdb().toPath(), listed.toPath());
		// The tools.ini now lists only the copied database, while the preference names none.
		Files.writeString(ini.toPath(), "CDB0=listed.cdb(\"Listed devices\")\n");
		UVSelectDeviceWizard wizard = new UVSelectDeviceWizard("Select Device");
		wizard.setInitialDeviceName("AC100");
		UVSelectDeviceWizardDialog dialog = new UVSelectDeviceWizardDialog(null, wizard);
		dialog.setBlockOnOpen(false);
		try
		{
			dialog.open();
			// The page is complete with the initial device only if the wizard found that device in
			// the listed database.
			assertTrue(dialog.getCurrentPage().isPageComplete(), dialog.getCurrentPage().getErrorMessage());
			press(dialog.getShell(), IDialogConstants.FINISH_ID);
			assertEquals("AC100", wizard.getDeviceName());
		}
		finally
		{
			// The tools.ini and the copied database are removed so other tests see neither.
			dialog.close();
			ini.delete();
			listed.delete();
		}
	}

	@Test
	public void propertyTesterAnswersForProjectAndFile() throws Exception
	{
		IProject project = project("testerProj");
		// Both properties are false before the files exist. Afterwards the project answers true to
		// both, while the .axf file answers only hasApp.
		assertFalse(test("hasApp", project));
		assertFalse(test("hasUvproj", project));
		IFile app = write(project.getFile("Debug/main.axf"), "");
		write(project.getFile("testerProj.uvprojx"), "");
		assertTrue(test("hasApp", project));
		assertTrue(test("hasUvproj", project));
		assertTrue(test("hasApp", app));
		assertFalse(test("hasUvproj", app));
	}

	/** Evaluates the property through the tester registered for namespace com.garroria.uv4. */
	static boolean test(String property, Object receiver) throws Exception
	{
		// forcePluginActivation lets the tester run even when the plug-in that declares it is not
		// yet active.
		String xml = "<test property=\"com.garroria.uv4." + property + "\" forcePluginActivation=\"true\"/>";
		return ExpressionConverter.getDefault()
			.perform(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement())
			.evaluate(new EvaluationContext(null, receiver)) == EvaluationResult.TRUE;
	}

	static File cdb() throws Exception
	{
		// A temporary database holding one device, AC100 from ACME.
		return new CdbFile().device("ACME", "AC100", 4, "Cortex-M3", "CPU", "IRAM(0x20000000,0x5000)").write(File.createTempFile("devices", ".cdb"));
	}

	/**
	 * Searches depth first, testing the control itself before its children. The list is therefore
	 * in creation order, which callers index into.
	 */
	static <T> List<T> find(Control control, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, type));
		return found;
	}

	/** Presses the dialog button with the given id as a click would. */
	static void press(Control root, int id)
	{
		// JFace dialogs store each button's id as the button's data. The first match is clicked,
		// and an id with no button does nothing.
		for (Button b : find(root, Button.class))
			if (Integer.valueOf(id).equals(b.getData()))
			{
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
	}
}
