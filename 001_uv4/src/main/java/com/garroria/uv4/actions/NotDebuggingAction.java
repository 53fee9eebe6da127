/*
 * A disabled menu entry whose run does nothing, shown while no active debug target exists.
 */
package com.garroria.uv4.actions;

import org.eclipse.jface.action.Action;

public class NotDebuggingAction extends Action {
	
	public NotDebuggingAction() {
		super("Not debugging");
		setId("com.garroria.uv4.action.NOT_DEBUGGING");
		setEnabled(false);
	}
	
	@Override
    public void run() {
    
	}  
	
}
