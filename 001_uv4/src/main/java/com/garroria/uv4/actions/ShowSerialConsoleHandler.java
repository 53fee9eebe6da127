/*
 * Opens a serial console for the UART named in the command parameter and brings it to the front of
 * the console view. The handler is always handled and enabled, and it keeps no listeners.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.views.UV4SerialConsole;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.ui.console.ConsolePlugin;

public class ShowSerialConsoleHandler implements IHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		UV4SerialConsole console;
		// Channel 3 is used when the parameter is missing, empty or names no known UART. UART1 to
		// UART3 map to 0 to 2 ignoring case, so uart2 gives 1.
		int nChannel = 3;
		
		String	uartID = event.getParameter("com.garroria.uv4.commands.ShowSerialConsole.UART_ID");
		
		if (uartID != null && !uartID.isEmpty()) {
			
			if (uartID.equalsIgnoreCase("UART1")) {
				nChannel = 0;
			} else if (uartID.equalsIgnoreCase("UART2")) {
				nChannel = 1;
			} else if (uartID.equalsIgnoreCase("UART3")) {
				nChannel = 2;
			}
		}
		
		console = UV4SerialConsole.openSerialConsole(nChannel);
		if (console != null) {
			ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
		}
		
		return null;
	}
	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		
		return true;
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
	}
}
