/*
 * A disabled menu entry whose run does nothing, shown when the target offers no menu entries.
 */
package com.garroria.uv4.actions;

import org.eclipse.jface.action.Action;

public class NotAvailableAction extends Action {
	
	public NotAvailableAction() {
		super("Not available");
		setId("com.garroria.uv4.action.NOT_AVAILABLE");
		setEnabled(false);
	}
	
	@Override
    public void run() {
    
	}  
	
}
