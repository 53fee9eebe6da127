/*
 * Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICLanguageSetting: only the members the
 * UV4 plug-ins use.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICLanguageSetting {
	/**
	 * The entries of one kind (ICSettingEntry.INCLUDE_PATH), never null.
	 */
	ICLanguageSettingEntry[] getSettingEntries(int kind);
}
