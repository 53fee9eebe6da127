/*
 * Shows a list of the files under a workspace container whose extensions match a given set. The
 * container is the viewer input. The content provider asks UV4ProjectUtils.findFiles for the
 * matching files. The label provider shows each file relative to its project when that project is
 * the container itself, and by its full workspace path otherwise.
 */
package com.garroria.uv4.dialogs;

import com.garroria.uv4.utils.UV4ProjectUtils;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

public class FileResourceSelectionDialog extends ListDialog {

	private static final Object[] EMPTY_OBJECTS = new Object[0];
	private IContainer fContainer;
	private String[] fExtensions;

	public FileResourceSelectionDialog(Shell parentShell, IContainer container, String[] extensions) {
		super(parentShell);
		fExtensions = extensions;
		fContainer = container;
		setContentProvider(new FileSelectionContentProvider());
		setLabelProvider(new FileSelectionLabelProvider());
		// The providers must be set before the input, so that the list is filled from the content
		// provider when the viewer is created.
		setInput(container);
	}

	/**
	 * Label provider for the list of files
	 */
	public class FileSelectionLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof IFile) {
				IFile file = (IFile) element;
				// This is an identity check, so it only matches when the dialog was opened
				// directly on the file's own project. A folder container still gets full paths.
				if (file.getProject() == fContainer) {
					return file.getProjectRelativePath().toString();
				} else {
					return file.getFullPath().toString();
				}
			}
			// Elements that are not files get no label text.
			return null;
		}
	}

	/**
	 * Content provider for the list of files
	 */
	public class FileSelectionContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object parent) {
			if (parent instanceof IContainer) {
				IContainer container = (IContainer) parent;
				List<IFile> files = UV4ProjectUtils.findFiles(container, fExtensions);
				// Passing a zero-length array makes toArray allocate a new array sized to the
				// list.
				return files.toArray(EMPTY_OBJECTS);
			}
			return EMPTY_OBJECTS;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

}
