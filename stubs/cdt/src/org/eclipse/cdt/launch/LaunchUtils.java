/*
 * Stand-in for CDT's org.eclipse.cdt.launch.LaunchUtils: the binary object of an application file.
 */
package org.eclipse.cdt.launch;

import org.eclipse.cdt.core.IBinaryParser.IBinaryObject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class LaunchUtils {
	/**
	 * A binary object for the file at the path (a relative path is taken from the project's
	 * location) when that file exists, else null. The stand-in parses nothing.
	 */
	public static IBinaryObject getBinary(IProject project, IPath exePath) {
		IPath path = exePath.isAbsolute() ? exePath : project.getLocation().append(exePath);
		if (!path.toFile().isFile())
			return null;
		return new IBinaryObject() {
		};
	}
}
