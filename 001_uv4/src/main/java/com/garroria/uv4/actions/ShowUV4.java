/*
 * A window action delegate that toggles the visibility of the UV4 target window and keeps the
 * action's checked and enabled state in step with the target. It holds the latest action it was
 * handed and refreshes it on every session event. It registers for those events in init(IAction)
 * and unregisters in dispose.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.IUV4SessionListener;
import com.garroria.uv4.core.IUV4Target;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ShowUV4 implements IWorkbenchWindowActionDelegate, IActionDelegate2, IUV4SessionListener {

	IAction fAction = null;
	
	@Override
	public void runWithEvent(IAction action, Event event) {
		run(action);
	}

	@Override
	public void run(IAction action) {
		
		IUV4Target target = UV4PlugIn.getUV4Target();
		
		if (target != null) {
			// The check mark is read back from the target after the toggle rather than taken from
			// the requested value.
			target.show(!target.isVisible());
			action.setChecked(target.isVisible());
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

		if (fAction != action) {
			fAction = action;
			update();
		}
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void init(IAction action) {
		
		fAction = action;
		UV4PlugIn.getDefault().addSessionListener(this);
		update();
	}

	@Override
	public void dispose() {
		fAction = null;
		if (UV4PlugIn.getDefault() != null) {
			UV4PlugIn.getDefault().removeSessionListener(this);
		}
	}

	@Override
	public void handleUV4SessionEvent(int eventType) {
		
		update();	
	}

	private void update() {
		
		boolean show = false;
		
		if (fAction == null) {
			return;
		}
		
		IUV4Target target = UV4PlugIn.getUV4Target();
		
		if (target != null && target.isConnected()) {
			show = true;
		}
	
		fAction.setEnabled(show);
		// show is true only with a non-null target, so isVisible is reached only then.
		fAction.setChecked(show && target.isVisible());
	}
	
}
