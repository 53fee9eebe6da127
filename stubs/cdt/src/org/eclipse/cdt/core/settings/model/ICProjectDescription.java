/*
 * Stand-in for CDT's org.eclipse.cdt.core.settings.model.ICProjectDescription: only the members the
 * UV4 plug-ins use.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {
	ICConfigurationDescription getActiveConfiguration();
}
