/*
 * Stand-in for CDT's org.eclipse.cdt.core.model.ICProject: only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {
	IProject getProject();
}
