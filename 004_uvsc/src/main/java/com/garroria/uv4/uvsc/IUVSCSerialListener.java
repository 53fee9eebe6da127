/*
 * getChannel picks which serial channel, 0 to 3, this listener receives.
 */
package com.garroria.uv4.uvsc;

public interface IUVSCSerialListener {
  public void output(String data);
  public int getChannel();
}
