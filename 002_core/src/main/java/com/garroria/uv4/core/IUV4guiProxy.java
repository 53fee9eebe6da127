/*
 * Console proxy that holds one target, receives its lifecycle notifications, exposes the launch,
 * and registers session listeners and fires session events.
 */
package com.garroria.uv4.core;

import com.garroria.uv4.uvsc.IUVSCConsoleProxy;

import org.eclipse.debug.core.ILaunch;

public interface IUV4guiProxy extends IUVSCConsoleProxy {
	IUV4Target getTarget();
	void targetCreated(IUV4Target target);

	void targetConnected();

	void targetStarted();
	
	void targetStopped();
	
	void targetTerminated();
	
	ILaunch getLaunch();
	
	void fireUV4SessionEvent(int type);
	
	void addSessionListener(IUV4SessionListener listener);
	void removeSessionListener(IUV4SessionListener listener);
}
