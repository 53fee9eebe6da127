/*
 * A menu action for one entry of a dynamic target menu. It keeps the menu type and item ID it was
 * built with, and when run asks the target's UVSC wrapper to execute that item.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import org.eclipse.jface.action.Action;

public class DynamicViewAction extends Action {
	
	private int					fID;
	private int					fMenuType;
	
	public DynamicViewAction() {
		
	}
	
	public DynamicViewAction(String label, int menuType, int ID) {
		
		super(label);
		
		fID 		= ID;
		fMenuType	= menuType;
		
		String id;
		// The ID has the form "com.garroria.uv4.action.Dynamic_<menuType>_<ID>", e.g. type 2 and item
		// 7 give "...Dynamic_2_7", so items stay distinct across menus.
		id = "com.garroria.uv4.action.Dynamic_";
		id += String.valueOf(menuType);
		id += "_";
		id += String.valueOf(ID);
		setId(id);
	}

	@Override
	public void run() {
		
		IUV4Target target = UV4PlugIn.getUV4Target();
		// Nothing happens unless a target exists and is active, so entries left in a stale menu do
		// nothing.
		if (target != null && target.isActive()) {
			UVSCWrapper uvscWrapper = target.getUVSCWrapper();
			uvscWrapper.ExecMenu(fMenuType, fID);
		}
	}
	
	
	
}
