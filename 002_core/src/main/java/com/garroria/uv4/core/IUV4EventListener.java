/*
 * Callback interface through which a listener receives an event passed as a string.
 */
package com.garroria.uv4.core;

public interface IUV4EventListener {
	public void handleUV4Event(String event);
}
