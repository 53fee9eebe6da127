package com.garroria.uv4.launcher.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

/**
 * Tabs of the application launch configuration (type com.garroria.uv4.axflauncher): the main
 * tab, then the platform's source lookup and common tabs.
 */
public class AxfLaunchTabGroup extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// The array order is the tab order in the dialog; mode is not looked at, so every launch
		// mode gets the same three tabs.
		setTabs(new ILaunchConfigurationTab[] {
				new AxfLaunchMainTab(),
				new SourceLookupTab(),
				new CommonTab()
		});
	}
}
