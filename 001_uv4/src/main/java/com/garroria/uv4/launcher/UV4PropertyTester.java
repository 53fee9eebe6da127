/*
 * Property tester for "hasUvproj" and "hasApp", with names matched ignoring case. Each is true
 * when the receiver maps to a resource and UV4ProjectUtils finds an existing project file or
 * application file for it. getResource turns resources, CDT binaries, C projects and other C
 * elements into a workspace resource. The static find methods expose the same lookups without the
 * existence check.
 */
package com.garroria.uv4.launcher;

import com.garroria.uv4.utils.UV4ProjectUtils;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

public class UV4PropertyTester extends PropertyTester {

	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		if (property.equalsIgnoreCase("hasUvproj")) {
			return hasUvproj(receiver);
		} else if (property.equalsIgnoreCase("hasApp")) {
			return hasApp(receiver);
		}
		// Unknown properties are false, and args and expectedValue are never read.
		return false;
	}

	private boolean hasUvproj(Object receiver) {
		IResource res = getResource(receiver);
		if (res != null) {
			IFile file = UV4ProjectUtils.findUvprojFile(res);
			if (file != null && file.exists()) {
				return true;
			}
		}
		return false;

	}

	private boolean hasApp(Object receiver) {
		IResource res = getResource(receiver);
		if (res != null) {
			IFile file = UV4ProjectUtils.findAppFile(res);
			if (file != null && file.exists()) {
				return true;
			}
		}
		return false;
	}

	public static IFile findAppFile(Object receiver) {
		IResource res = getResource(receiver);
		// A receiver that maps to no resource passes null through to the lookup.
		return UV4ProjectUtils.findAppFile(res);
	}

	public static IFile findUvprojFile(Object receiver) {
		IResource res = getResource(receiver);
		return UV4ProjectUtils.findUvprojFile(res);
	}

	public static IResource getResource(Object receiver) {
		Object o = null;
		if (receiver == null) {
			o = null;
		} else if (receiver instanceof IResource) {
			o = receiver;
		} else if (receiver instanceof IBinary) {
			IBinary bin = (IBinary) receiver;
			o = bin.getResource();
		} else if (receiver instanceof ICProject) {
			ICProject cproj = (ICProject) receiver;
			o = cproj.getProject();
		}else if (receiver instanceof ICElement) {
			ICElement e = (ICElement)receiver;
			// C elements with no C project map to null.
			if(e != null && e.getCProject() != null) {
				o = e.getResource();
		}
	}
		// Receivers of any other type give null.
		return (IResource) o;
	}
}
