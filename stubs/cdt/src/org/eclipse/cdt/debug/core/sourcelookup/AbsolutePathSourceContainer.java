/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.sourcelookup.AbsolutePathSourceContainer: finds a
 * source by its absolute file path, as the workspace file(s) at that location or else the local
 * file. Its container type is declared in this bundle's plugin.xml.
 */
package org.eclipse.cdt.debug.core.sourcelookup;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

public class AbsolutePathSourceContainer extends AbstractSourceContainer {
	/**
	 * This id differs from CDT's own, org.eclipse.cdt.debug.core.containerType.absolutePath.
	 */
	public static final String TYPE_ID = "cdt.standin.containerType.absolutePath";

	@Override
	public Object[] findSourceElements(String name) throws CoreException {
		File file = new File(name);
		if (!file.isAbsolute() || !file.isFile())
			return EMPTY;
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
		if (files.length > 0)
			return files;
		return new Object[] { new LocalFileStorage(file) };
	}

	@Override
	public String getName() {
		return "Absolute File Path";
	}

	@Override
	public ISourceContainerType getType() {
		return getSourceContainerType(TYPE_ID);
	}
}
