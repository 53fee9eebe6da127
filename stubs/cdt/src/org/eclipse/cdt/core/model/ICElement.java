/*
 * Stand-in for CDT's org.eclipse.cdt.core.model.ICElement: only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

public interface ICElement {
	ICProject getCProject();
	IResource getResource();
}
