package com.garroria.uv4.views;

import com.garroria.uv4.Messages;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.uvsc.IUVSCSerialListener;

import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Console of one serial channel of the target: 0-2 are UART1-3, 3 is the debug printf channel.
 */
public class UV4SerialConsole extends UV4Console implements IUVSCSerialListener {
	/**
	 * The index is the channel number: 0-2 UART1-3, 3 the debug channel; the order must stay as it
	 * is.
	 */
	private static final String[] NAMES = { Messages.UV4ConsoleLabel_UART1, Messages.UV4ConsoleLabel_UART2,
			Messages.UV4ConsoleLabel_UART3, Messages.UV4ConsoleLabel_Debug };

	private int fChannel;
	private IOConsoleOutputStream fOut;

	private UV4SerialConsole(int channel) {
		// The console is named by its channel label, which is how findOrOpen finds it again.
		super(NAMES[channel], "icons/SerialWindow.png", false);
		fChannel = channel;
		fOut = newOutputStream();
	}

	/**
	 * Returns the console of the channel, opening it if needed; null for a channel other than
	 * 0-3. Runs in the UI thread.
	 */
	public static UV4SerialConsole openSerialConsole(int channel) {
		// The range is checked here because the constructor indexes NAMES directly.
		if (channel < 0 || channel >= NAMES.length)
			return null;
		return findOrOpen(UV4SerialConsole.class, NAMES[channel], () -> new UV4SerialConsole(channel));
	}

	@Override
	protected void attach(IUV4Target target) {
		target.addSerialListener(this);
	}

	@Override
	protected void detach(IUV4Target target) {
		target.removeSerialListener(this);
	}

	@Override
	public int getChannel() {
		return fChannel;
	}

	/**
	 * null means the target cleared the channel.
	 */
	@Override
	public void output(String data) {
		// clearConsole empties the whole console, including text written earlier.
		if (data == null)
			clearConsole();
		else
			write(fOut, data);
	}
}
