package com.garroria.uv4.uvsc;

/**
 * Provides functionality to hook up an Event Listener that receives
 * events from the UVSC callback.
 */
public interface IUVSCEventListener {
  public void handleUVSCEvent(String jsonEventMsg);
}
