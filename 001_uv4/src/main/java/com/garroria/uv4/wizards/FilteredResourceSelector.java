package com.garroria.uv4.wizards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Checked tree of a project's folders and files. Only files whose extension is in the filter
 * list are shown, and only folders holding such files. Setting the root or the filter checks
 * everything shown.
 */
public class FilteredResourceSelector {
	private ContainerCheckedTreeViewer fViewer;
	/**
	 * Objects, because TypeFilteringDialog hands back Object[]; each must be a String, or isShown
	 * throws ClassCastException. Extensions match ignoring case.
	 */
	private List<Object> fExtensions = new ArrayList<Object>(Arrays.asList("c", "cpp", "s", "h"));

	public FilteredResourceSelector(Composite parent) {
		// Checking a folder in this viewer checks its children, and a partly checked folder shows
		// as grayed.
		fViewer = new ContainerCheckedTreeViewer(parent, SWT.BORDER);
		fViewer.setContentProvider(new WorkbenchContentProvider());
		fViewer.setLabelProvider(new WorkbenchLabelProvider());
		fViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// The workbench content provider yields only resources, so the cast holds.
				return isShown((IResource) element);
			}
		});
	}

	public Control getControl() {
		return fViewer.getControl();
	}

	/**
	 * Shows the project (null shows nothing) with all its shown resources checked.
	 */
	public void setRoot(IProject project) {
		fViewer.setInput(project);
		checkAll();
	}

	/**
	 * Checked and partly checked elements in tree order, so a folder comes before its files;
	 * files below a checked folder that was never expanded are included.
	 */
	public Object[] getCheckedElements() {
		return fViewer.getCheckedElements();
	}

	public Collection<Object> getExtensions() {
		return fExtensions;
	}

	/**
	 * Sets the extensions to show (as returned by TypeFilteringDialog); null, a cancelled
	 * dialog, changes nothing.
	 */
	public void setExtensions(Object[] extensions) {
		if (extensions == null)
			return;
		fExtensions = new ArrayList<Object>(Arrays.asList(extensions));
		// The refresh applies the new filter before checkAll, so files now hidden are not checked.
		// Boxes the user had cleared become checked again.
		fViewer.refresh();
		checkAll();
	}

	private void checkAll() {
		Object input = fViewer.getInput();
		// With no project there is nothing to check.
		if (input == null)
			return;
		// Checking a top-level folder checks its whole subtree.
		for (Object element : ((WorkbenchContentProvider) fViewer.getContentProvider()).getElements(input))
			fViewer.setChecked(element, true);
	}

	private boolean isShown(IResource res) {
		if (res instanceof IFile) {
			String ext = res.getFileExtension();
			if (ext != null) {
				for (Object e : fExtensions) {
					// Extensions are compared without the dot, e.g. "c" matches main.C.
					if (ext.equalsIgnoreCase((String) e))
						return true;
				}
			}
		} else if (res instanceof IContainer) {
			try {
				// Each folder searches its subtree until the first shown file, so deep trees are
				// walked again at every level.
				for (IResource member : ((IContainer) res).members()) {
					if (isShown(member))
						return true;
				}
			} catch (CoreException e) {
			}
		}
		// A folder that cannot be read, or a file without an extension, is hidden.
		return false;
	}
}
