/*
 * Callback for session and target lifecycle events, each identified by one of the integer
 * constants declared below.
 */
package com.garroria.uv4.core;

public interface IUV4SessionListener {
	int SESSION_STARTED  = 1;
	int SESSION_COMPLETED  = 2;
	int TARGET_CONNECTED  = 3;
	int TARGET_STARTED = 4;
	int TARGET_STOPPED = 5;
	int TARGET_TERMINATED = 6;
	int UV4_SHOWN = 7;
	int UV4_HIDDEN = 8;

	void handleUV4SessionEvent(int type);
}
