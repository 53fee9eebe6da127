/*
 * Adds a preset filter pattern to a resource selection dialog. adjustPattern returns
 * fInitialPattern until the user's pattern is non-empty for the first time. After that,
 * fInitialized stays true and the typed text is used, even if it is later cleared.
 * createDialogArea refreshes right away, so the list opens already filtered by the initial
 * pattern.
 */
package com.garroria.uv4.dialogs;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ResourceListSelectionDialog;

public class ResourcePatternListSelectionDialog extends ResourceListSelectionDialog {

	String fInitialPattern;
	boolean fInitialized = false;

	public ResourcePatternListSelectionDialog(
		Shell parentShell,
		IResource[] resources,
		String initialPattern
	) {
		super(parentShell, resources);
		fInitialPattern = initialPattern;
	}

	public ResourcePatternListSelectionDialog(
		Shell parentShell,
		IContainer container,
		int typeMask,
		String initialPattern
	) {
		super(parentShell, container, typeMask);
		fInitialPattern = initialPattern;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control control = super.createDialogArea(parent);
		if (control != null) {
			refresh(true);
		}
		return control;
	}

	@Override
	protected String adjustPattern() {
		String s = super.adjustPattern();
		// Once any non-empty pattern has been seen, the flag is never reset.
		if (!s.isEmpty()) {
			fInitialized = true;
		}
		if (!fInitialized) {
			return fInitialPattern;
		}
		return s;
	}
}
