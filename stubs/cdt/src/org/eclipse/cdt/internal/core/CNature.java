/*
 * Stand-in for CDT's C project nature (org.eclipse.cdt.core.cnature, declared in plugin.xml): it
 * only marks a project as a C project and configures nothing.
 */
package org.eclipse.cdt.internal.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class CNature implements IProjectNature {
	private IProject fProject;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public void setProject(IProject project) {
		fProject = project;
	}
}
