/*
 * Receives command output text; UVSCJavaCallback first replays buffered text, then sends new
 * chunks.
 */
package com.garroria.uv4.uvsc;

public interface IUVSCCommandOutputListener {
  public void commandOutput(String data);
}
