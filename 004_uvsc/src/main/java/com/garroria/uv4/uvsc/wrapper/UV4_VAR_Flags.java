/*
 * Each flag except UV4_VAR_FLAG_None (0) is a distinct power of two, so flags combine with bitwise
 * OR and are tested with AND; for example Pointer|Array is 66, and 66 & 64 is nonzero.
 */
package com.garroria.uv4.uvsc.wrapper;

public final class UV4_VAR_Flags {
  public final static int UV4_VAR_FLAG_None = 0;
  public final static int UV4_VAR_FLAG_Editable = 1;
  public final static int UV4_VAR_FLAG_Pointer = 2;
  public final static int UV4_VAR_FLAG_Function = 4;
  public final static int UV4_VAR_FLAG_Struct = 8;
  public final static int UV4_VAR_FLAG_Union = 16;
  public final static int UV4_VAR_FLAG_Class = 32;
  public final static int UV4_VAR_FLAG_Array = 64;
  public final static int UV4_VAR_FLAG_Enum = 128;
  public final static int UV4_VAR_FLAG_Auto = 256;
  public final static int UV4_VAR_FLAG_Param = 512;
  public final static int UV4_VAR_FLAG_Static = 1024;
  public final static int UV4_VAR_FLAG_Global = 2048;
}
