/*
 * Stand-in for CDT's org.eclipse.cdt.utils.ui.controls.FileListControl: a titled list of paths with
 * "Add..." (a dialog where the path is typed, starting from the path set with setPath) and "Remove"
 * (the selected entries). Its composite fills the parent's GridLayout cell.
 */
package org.eclipse.cdt.utils.ui.controls;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class FileListControl {
	public static final int BROWSE_DIR = 2;

	private final List fList;
	private IPath fPath;

	/**
	 * The type (what "Add..." would browse for) is not used: paths are typed.
	 */
	public FileListControl(Composite parent, String title, int type) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(composite, SWT.NONE);
		label.setText(title);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		fList = new List(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		fList.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Only "Add..." and "Remove" are offered here; the CDT control also has buttons to edit an
		// entry and move it up or down.
		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add...");
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.addListener(SWT.Selection, e -> addPath());
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remove.addListener(SWT.Selection, e -> fList.remove(fList.getSelectionIndices()));
	}

	private void addPath() {
		String initial = fPath != null ? fPath.toOSString() : "";
		InputDialog dialog = new InputDialog(fList.getShell(), "Add path", "Path:", initial, null);
		if (dialog.open() == Window.OK && !dialog.getValue().trim().isEmpty())
			fList.add(dialog.getValue().trim());
	}

	/**
	 * Workspace folders are typed as ${workspace_loc:/project/folder}; no separate browsing is
	 * offered, so the flag is not used.
	 */
	public void setWorkspaceSupport(boolean enable) {
	}

	/**
	 * The path "Add..." starts from.
	 */
	public void setPath(IPath path) {
		fPath = path;
	}

	public void setList(String[] items) {
		fList.setItems(items);
	}

	public String[] getItems() {
		return fList.getItems();
	}
}
