package com.garroria.uv4.views;

import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.uvsc.IUVSCOutputConsoleListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Console showing the target's standard output, and its error output in red.
 */
public class UV4OutputConsole extends UV4Console implements IUVSCOutputConsoleListener {
	private IOConsoleOutputStream fOut;
	private IOConsoleOutputStream fErr;

	private UV4OutputConsole(String name) {
		// false: this console only shows output, its page is read-only.
		super(name, "icons/uv4.png", false);
		fOut = newOutputStream();
		fErr = newOutputStream();
		// A system color belongs to the display and must not be disposed here.
		fErr.setColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
	}

	/**
	 * Returns the output console of that name, opening it if needed. Runs in the UI thread.
	 */
	public static UV4OutputConsole openConsole(String name) {
		return findOrOpen(UV4OutputConsole.class, name, () -> new UV4OutputConsole(name));
	}

	@Override
	protected void attach(IUV4Target target) {
		target.addOutputConsoleListener(this);
	}

	@Override
	protected void detach(IUV4Target target) {
		target.removeOutputConsoleListener(this);
	}

	@Override
	public void outputToStdOut(String data) {
		// Both streams belong to one console, so stdout and stderr text appears in arrival order.
		write(fOut, data);
	}

	@Override
	public void outputToStdErr(String data) {
		write(fErr, data);
	}
}
