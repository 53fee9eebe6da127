package com.garroria.uv4.views;

import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.uvsc.IUVSCCommandOutputListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Console of the target's command line: shows the command output, and each line typed into it
 * is sent to the target as a command.
 */
public class UV4CommandConsole extends UV4Console implements IUVSCCommandOutputListener {
	private IOConsoleOutputStream fOut;

	private UV4CommandConsole(String name) {
		// true enables input, so the page is not read-only and lines can be typed.
		super(name, "icons/uv4Cmd.png", true);
		// The stream exists before open() attaches the target, so output arriving at once has
		// somewhere to go.
		fOut = newOutputStream();
	}

	/**
	 * Returns the command console of that name, opening it if needed. Runs in the UI thread.
	 */
	public static UV4CommandConsole openConsole(String name) {
		return findOrOpen(UV4CommandConsole.class, name, () -> new UV4CommandConsole(name));
	}

	@Override
	protected void open() {
		super.open();
		// findOrOpen calls open() only for a new console, so each console gets a single reader
		// thread.
		startInputReader();
	}

	/**
	 * Reads the typed lines on a thread of its own until the console is removed (which closes
	 * its input stream). Lines typed while no target is attached are dropped; a failing command
	 * prints its error.
	 */
	private void startInputReader() {
		Thread reader = new Thread("UV4 command console input") {
			@Override
			public void run() {
				// readLine blocks until a line is typed, and returns null once the input stream is
				// closed.
				BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream(), getCharset()));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						IUV4Target target = getTarget();
						// The target is read for each line, so the line goes to whichever target
						// is attached at that moment.
						if (target == null)
							continue;
						try {
							target.sendCommand(line);
						} catch (Exception e) {
							write(fOut, e.getMessage() + "\n");
						}
					}
				} catch (IOException e) {
				}
			}
		};
		// Daemon, so a reader blocked on input does not keep the JVM from exiting.
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	protected void attach(IUV4Target target) {
		target.addCommandOutputListener(this);
	}

	@Override
	protected void detach(IUV4Target target) {
		target.removeCommandOutputListener(this);
	}

	@Override
	public void commandOutput(String data) {
		write(fOut, data);
	}
}
