/*
 * A launch toolbar button for the flash download launch group that switches itself off while a UV4
 * debug session runs. It registers for session events in init and unregisters in dispose, which
 * first checks that the plug-in instance still exists.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.IUV4SessionListener;

import org.eclipse.debug.ui.actions.AbstractLaunchToolbarAction;
import org.eclipse.ui.IWorkbenchWindow;

public class FlashDownloadToolbarAction extends AbstractLaunchToolbarAction implements IUV4SessionListener {

	public FlashDownloadToolbarAction() {
		super("com.garroria.uv4.launchGroup.FlashDownload");
	}

	@Override
	public void dispose() {
		super.dispose();
		if (UV4PlugIn.getDefault() != null) {
			UV4PlugIn.getDefault().removeSessionListener(this);
		}
	}

	@Override
	public void init(IWorkbenchWindow window) {
		
		super.init(window);
		UV4PlugIn.getDefault().addSessionListener(this);
	}

	@Override
	public void handleUV4SessionEvent(int eventType) {
		
		// Without an action there is nothing to enable or disable.
		if (getAction() == null) {
			return;
		}
		
		// debug session started or ended
		if (eventType == SESSION_STARTED) {
			getAction().setEnabled(false);
		} else if (eventType == SESSION_COMPLETED) {
			getAction().setEnabled(true);
		}
	}
}
