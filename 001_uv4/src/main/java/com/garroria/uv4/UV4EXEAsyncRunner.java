/*
 * Runs the µVision executable through UV4PlugIn.runUVision on a modal-context thread while the
 * dialog shows a wait cursor and its top composite is disabled. The constructor finds that
 * composite. run() disables the GUI, runs the command, records any failure and its message,
 * re-enables the GUI and returns the success flag. Callers read getExitValue and getErrorMessage
 * after run returns, because the worker thread writes these fields.
 */
package com.garroria.uv4;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UV4EXEAsyncRunner {
	private int fExitValue = 0;
	private boolean fbSuccess = true;
	private String fErrorMessage = null ;

	private List<String> fCommandList;
	Display fDisplay ;
	private Cursor fWaitCursor = null;
	private Control fControl;

	public UV4EXEAsyncRunner(List<String> commandList, Control control) {
		fCommandList = commandList; fControl = control;
		fDisplay  = control.getShell().getDisplay();
		// get the root control
		long dlgHandle = control.getShell().handle;
		// Climbs parents until the next parent is the shell itself, leaving fControl as the
		// shell's direct child; disabling it disables the whole dialog content.
		while (fControl.getParent() != null) {
			if (fControl.getParent().handle == dlgHandle ) break; // main composite
			fControl = fControl.getParent();
		}
	}

	private void setDisplayCursor(Cursor c) {
		Shell shells[] = fDisplay.getShells();
		int i;

		for (i = 0; i < shells.length; i++)
			shells[i].setCursor(c);
	}

	private void disableGui() {
		fWaitCursor = new Cursor (fDisplay, SWT.CURSOR_WAIT);
		setDisplayCursor(fWaitCursor);
		fControl.setEnabled(false);

	}

	private void enableGui() {
		// Only valid after disableGui, which creates the cursor; disposing releases the native
		// resource.
		fWaitCursor.dispose(); fWaitCursor = null;
		setDisplayCursor(null);
		fControl.setEnabled(true);
	}

	public boolean run() {
		disableGui();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					// Blocks until the process exits; runUVision also inserts the executable path
					// at the front of fCommandList, so the caller's list changes.
					fExitValue = UV4PlugIn.runUVision(fCommandList, true);
				} catch(CoreException e) {
					fbSuccess = false;
					setErrorMessage(e.getMessage());
					e.printStackTrace();
				} finally {
					monitor.worked(1);
					monitor.done();
				}
			}
		};

		NullProgressMonitor monitor = new NullProgressMonitor();
		try {
			// With fork true the runnable runs on another thread while this UI thread keeps
			// dispatching events until it finishes.
			ModalContext.run(runnable, true, monitor, fDisplay);
		} catch (InvocationTargetException e) {
			fbSuccess = false;
			setErrorMessage(e.getMessage());
			e.printStackTrace();
		} catch (InterruptedException e) {
			fbSuccess = false;
			setErrorMessage(e.getMessage());
			e.printStackTrace();
		}

		enableGui();
		return fbSuccess;
	}

	public void setErrorMessage(String fErrorMessage) {
		this.fErrorMessage = fErrorMessage;
	}

	public String getErrorMessage() {
		return fErrorMessage;
	}

	public int getExitValue() {
		return fExitValue;
	}


}
