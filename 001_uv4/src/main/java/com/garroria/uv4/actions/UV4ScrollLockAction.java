/*
 * A checkable console action that mirrors and sets the scroll lock of one console view. Its check
 * state starts from the view's current scroll lock, and each run pushes the new check state to the
 * view; dispose drops the view reference.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.UV4PlugIn;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.console.IConsoleView;

public class UV4ScrollLockAction extends Action {
	
	private IConsoleView fConsoleView;

	public UV4ScrollLockAction(IConsoleView view) {
		super("&Scroll lock"); 
		fConsoleView = view;
		setToolTipText("&Scroll lock"); 
		setHoverImageDescriptor(UV4PlugIn.getImageDescriptor("icons/ScrollLock.gif")); 
		setDisabledImageDescriptor(UV4PlugIn.getImageDescriptor("icons/ScrollLockD.gif")); 
		setImageDescriptor(UV4PlugIn.getImageDescriptor("icons/ScrollLock.gif"));	 
		
		boolean checked = fConsoleView.getScrollLock();
		setChecked(checked);
	}
	

	@Override
	public void run() {
		fConsoleView.setScrollLock(isChecked());
	}

	public void dispose() {
		fConsoleView= null;
	}
}
