package com.garroria.uv4.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base of the project and device wizards: holds the project name, the device and the workbench
 * selection the wizard was started with.
 */
public abstract class UV4Wizard extends Wizard {
	/**
	 * Project and device names stay null until a caller sets them, and the getters return null
	 * before that.
	 */
	protected String fProjectName = null;
	protected String fDeviceName = null;
	protected IStructuredSelection fSelection = null;

	public void setProjectName(String projectName) {
		fProjectName = projectName;
	}

	public String getProjectName() {
		return fProjectName;
	}

	public void setDevice(String device) {
		fDeviceName = device;
	}

	public String getDevice() {
		return fDeviceName;
	}

	/**
	 * Keeps the selection; the pages read it when they are added.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Only the selection is kept. The workbench argument is dropped.
		fSelection = selection;
	}
}
