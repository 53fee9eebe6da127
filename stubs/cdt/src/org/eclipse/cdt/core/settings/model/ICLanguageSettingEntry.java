/*
 * Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICLanguageSettingEntry extends ICSettingEntry {
}
