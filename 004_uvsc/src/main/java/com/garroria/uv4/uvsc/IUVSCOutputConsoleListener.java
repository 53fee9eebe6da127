/*
 * Receives stdout and stderr text, starting with all text buffered before registration.
 */
package com.garroria.uv4.uvsc;

public interface IUVSCOutputConsoleListener {
  public void outputToStdOut(String data);
  public void outputToStdErr(String data);
}
