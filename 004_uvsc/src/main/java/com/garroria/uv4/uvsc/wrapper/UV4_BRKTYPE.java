/*
 * Four int codes numbered 1 through 4; none uses zero, so zero matches no code.
 */
package com.garroria.uv4.uvsc.wrapper;

public final class UV4_BRKTYPE {
  public final static int UV4_BRKTYPE_EXEC = 1;
  public final static int UV4_BRKTYPE_READ = 2;
  public final static int UV4_BRKTYPE_WRITE = 3;
  public final static int UV4_BRKTYPE_READWRITE = 4;
}
