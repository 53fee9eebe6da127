/*
 * Contributes a menu whose entries are rebuilt from the active target each time it opens.
 * Subclasses pick the menu by overriding the type, label, ID and image getters; the base values
 * give type 0 and an unknown ID. Until a target is queried, the menu holds a disabled
 * not-debugging placeholder. The not-available placeholder appears when the target reports no
 * entries.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.menus.ExtensionContributionFactory;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.services.IServiceLocator;

public class DynamicViewMenu extends ExtensionContributionFactory implements IMenuListener {
	
	private MenuManager			fMenu			= null;
	private NotDebuggingAction	fNotDebuggingAction 	= null;
	private NotAvailableAction	fNotAvailableAction 	= null;
	
	public int getMenuType() {
		return 0;	
	}
	
	public String getMenuLabel() {
		return null;
	}
	
	public String getMenuID() {
		return "com.garroria.uv4.menu.unknown"; 
	}
	
	public ImageDescriptor getImageDescriptor() {
		return null;
	}
	

	@Override
	public void createContributionItems(IServiceLocator serviceLocator,
			IContributionRoot additions) {
		
		// The placeholder gives the menu an item before its first showing; menuAboutToShow then
		// clears and refills it.
		fMenu = new MenuManager(getMenuLabel(), getImageDescriptor(), getMenuID());
		fNotDebuggingAction = new NotDebuggingAction();
		fMenu.add(fNotDebuggingAction);
		fMenu.addMenuListener(this);
		additions.addContributionItem(fMenu, null);	
	}
	
	@Override
	public void menuAboutToShow(IMenuManager manager) {
		IUV4Target target;
		// One factory serves every menu built from the contribution (one per window's menu bar):
		// fill the one being shown.
		fMenu = (MenuManager) manager;
		fMenu.removeAll();
		
		target = UV4PlugIn.getUV4Target();
		if (target != null && target.isActive()) {
			if (!buildMenu()) {
				if (fNotAvailableAction == null) {
					fNotAvailableAction = new NotAvailableAction();
				}
				fMenu.add(fNotAvailableAction);
			}
		} else {
			fMenu.add(fNotDebuggingAction);
		}
	}
	
	
	/**
	 * Returns false when the target reports no entries. Each entry is placed by kind. A group
	 * starts a submenu on the top menu, and later items go into that submenu. An entry that is
	 * neither a group nor an item returns placement to the top menu. For example, group A, item x,
	 * item y, other, item z gives A holding x and y, with z at top level.
	 */
	private boolean buildMenu() {
	
		int nCount, nItemID;
		MenuManager menu;
		IUV4Target target;
		UVSCWrapper uvscWrapper;
		String sLabel;
		int nMenuType;

		target = UV4PlugIn.getUV4Target();
		uvscWrapper = target.getUVSCWrapper();
		nMenuType = getMenuType();
		nCount = uvscWrapper.EnumMenus(nMenuType);
		if (nCount > 0) {
			menu = this.fMenu;
			fNotAvailableAction = null;
			for (int i = 0; i < nCount; i++) {
				
				nItemID = uvscWrapper.GetMenuID(nMenuType, i);
				sLabel = uvscWrapper.GetMenuLabel(nMenuType, i);

				if (uvscWrapper.IsMenuGroup(nMenuType, i)) {
					menu = new MenuManager(sLabel);
					fMenu.add(menu);
				} else if (uvscWrapper.IsMenuItem(nMenuType, i)) {
					DynamicViewAction action;
					action = new DynamicViewAction(sLabel, nMenuType, nItemID);
					menu.add(action);
				} else {
					menu = this.fMenu;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
}
