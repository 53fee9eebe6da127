/*
 * Selects dynamic menu type 1 for the shared menu builder and gives it a label, a menu ID and an
 * icon loaded from the plug-in's SystemViewer image.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.UV4PlugIn;

import org.eclipse.jface.resource.ImageDescriptor;

public class SystemViewerMenu  extends DynamicViewMenu {
	
	public int getMenuType() {
		return 1;	
	}
	
	public String getMenuLabel() {
		return  "System Viewer Windows";
	}
	
	public String getMenuID() {
		return "com.garroria.uv4.menu.SystemViewer"; 
	}
	
	public ImageDescriptor getImageDescriptor() {
		return UV4PlugIn.getImageDescriptor("icons/SystemViewer.png");	
	}
}
