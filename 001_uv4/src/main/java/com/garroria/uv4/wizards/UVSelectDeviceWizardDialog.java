/*
 * Narrows JFace's WizardDialog to accept only a UVSelectDeviceWizard; every other behaviour is
 * inherited unchanged.
 */
package com.garroria.uv4.wizards;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog showing the device selection wizard.
 */
public class UVSelectDeviceWizardDialog extends WizardDialog {

	public UVSelectDeviceWizardDialog(Shell parentShell, UVSelectDeviceWizard wizard) {
		super(parentShell, wizard);
	}
}
