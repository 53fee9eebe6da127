/*
 * Contract for a debug target that reports whether it is active, flashing, visible and connected,
 * can be shown or hidden, and exposes its UVSC wrapper. Callers can set a console proxy, register
 * console, command-output and serial listeners, and send commands.
 */
package com.garroria.uv4.core;

import com.garroria.uv4.uvsc.IUVSCCommandOutputListener;
import com.garroria.uv4.uvsc.IUVSCConsoleProxy;
import com.garroria.uv4.uvsc.IUVSCOutputConsoleListener;
import com.garroria.uv4.uvsc.IUVSCSerialListener;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

public interface IUV4Target {
	boolean isActive();
	boolean isFlashing();
	boolean isVisible();
	boolean isConnected();
	
	void terminated();
	void show(boolean show);
	
	UVSCWrapper getUVSCWrapper();

	public void setConsoleProxy(IUVSCConsoleProxy proxy);
	
	public void removeOutputConsoleListener(IUVSCOutputConsoleListener listener);
	public void addOutputConsoleListener(IUVSCOutputConsoleListener listener);
	public void removeCommandOutputListener(IUVSCCommandOutputListener listener);
	public void addCommandOutputListener(IUVSCCommandOutputListener listener);
	public void addSerialListener(IUVSCSerialListener listener);
	public void removeSerialListener(IUVSCSerialListener listener);
	
	/**
	 * Declared to throw any exception, so callers must handle failures from sending the command.
	 */
	public void sendCommand(String cmd) throws Exception;
}
