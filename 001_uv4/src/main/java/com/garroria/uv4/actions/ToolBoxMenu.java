/*
 * Selects dynamic menu type 6 for the shared menu builder, with a label, a menu ID and the
 * plug-in's ToolBox icon.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.UV4PlugIn;

import org.eclipse.jface.resource.ImageDescriptor;

public class ToolBoxMenu  extends DynamicViewMenu {
	
	public int getMenuType() {
		return 6;	
	}
	
	public String getMenuLabel() {
		return  "Toolbox";
	}
	
	public String getMenuID() {
		return "com.garroria.uv4.menu.ToolBox"; 
	}
	
	public ImageDescriptor getImageDescriptor() {
		return UV4PlugIn.getImageDescriptor("icons/ToolBox.png");	
	}
}
