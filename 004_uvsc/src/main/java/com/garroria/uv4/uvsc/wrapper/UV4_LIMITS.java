/*
 * Two static final int constants, which Java inlines into any class that reads them.
 */
package com.garroria.uv4.uvsc.wrapper;

public final class UV4_LIMITS {
  public final static int UV4_STACKENUM_COUNT = 512;
  public final static int UV4_VAR_MAX_DIM = 2048;
}
