/*
 * Opens consoles when output has no listener; isFlashing also routes command output to stdout.
 */
package com.garroria.uv4.uvsc;

public interface IUVSCConsoleProxy {
  public void openCommandConsole();
  public void openOutputConsole();
  public void openConsole(int channel);
  public boolean isFlashing();
}
