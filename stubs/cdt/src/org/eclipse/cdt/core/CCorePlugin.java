/*
 * Stand-in for CDT's org.eclipse.cdt.core.CCorePlugin: its variable manager, which resolves ${...}
 * through the platform's string variables (org.eclipse.core.variables). The CDT build macros of a
 * configuration are not known; the other arguments of resolveValue are not used.
 */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

public class CCorePlugin {
	private static final CCorePlugin fgDefault = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return fgDefault;
	}

	public ICdtVariableManager getCdtVariableManager() {
		// Unlike CDT, this ignores the configuration's build macros.
		return (value, nonexistentMacrosValue, listDelimiter, cfg) -> VariablesPlugin.getDefault()
				.getStringVariableManager().performStringSubstitution(value);
	}
}
