/*
 * Opens the UV4 help file by launching hh.exe with the file path as its single argument. Nothing
 * happens when the plug-in reports no help file or an empty path, and an IOException from the
 * launch is caught with no further action.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.uvsc.UVSCPlugIn;

import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ShowUV4Help implements IWorkbenchWindowActionDelegate {

	public ShowUV4Help() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		
		String	sHelpFile = UVSCPlugIn.getUV4HelpFile();
		
		if (sHelpFile == null || sHelpFile.isEmpty()) {
			return;
		}
		try {
			String[] commandLine = {"hh.exe", sHelpFile};
 			Runtime.getRuntime().exec(commandLine);
		} catch (IOException e) {
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
