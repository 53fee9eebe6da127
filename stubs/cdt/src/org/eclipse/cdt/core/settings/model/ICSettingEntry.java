/*
 * Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICSettingEntry: only the members the UV4
 * plug-ins use.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICSettingEntry {
	int INCLUDE_PATH = 1;

	String getValue();
}
