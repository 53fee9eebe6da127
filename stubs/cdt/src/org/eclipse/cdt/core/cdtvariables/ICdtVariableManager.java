/*
 * Stand-in for CDT's org.eclipse.cdt.core.cdtvariables.ICdtVariableManager: only the members the
 * UV4 plug-ins use.
 */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.runtime.CoreException;

public interface ICdtVariableManager {
	/**
	 * Resolves the ${...} variables of the value; throws when one is unknown.
	 */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			ICConfigurationDescription cfg) throws CoreException;
}
