package com.garroria.uv4;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page holding the path of the UV4 executable and of the device database. Both are
 * stored in the plug-in's preference store, where UV4PlugIn.runUVision, UV4Launcher and
 * UVSelectDeviceWizardPage read them.
 */
public class UV4PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public UV4PreferencePage() {
		// GRID lays out each field editor's label, text field and browse button in columns of one
		// grid.
		super(GRID);
		// The store is set before the field editors exist, so they load and save the plug-in's
		// values and not the workbench defaults.
		setPreferenceStore(UV4PlugIn.getDefault().getPreferenceStore());
		setDescription(Messages.UV4PreferencePage_Description);
	}

	@Override
	public void createFieldEditors() {
		// These keys are what the readers look up; renaming one here leaves the stored path behind
		// under the old key.
		addField(new FileFieldEditor("com.garroria.uv4.UV4ExePath", //$NON-NLS-1$
				Messages.UV4PreferencePage_PathToUV4, getFieldEditorParent()));
		addField(new FileFieldEditor("com.garroria.uv4.UV4DBPath", //$NON-NLS-1$
				Messages.UV4PreferencePage_Database, getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
	}
}
