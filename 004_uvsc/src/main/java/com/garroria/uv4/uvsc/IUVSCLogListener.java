/*
 * Receives each log message forwarded by UVSCJavaLogCallback; a listener that throws is removed.
 */
package com.garroria.uv4.uvsc;

public interface IUVSCLogListener {
  public void log(String data);
}
