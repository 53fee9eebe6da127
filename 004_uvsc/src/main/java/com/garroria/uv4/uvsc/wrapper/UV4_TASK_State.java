/*
 * Ten int codes for task states, from UV4_TASK_INACTIVE as 0 to UV4_TASK_WAIT_MUT as 9; every
 * UV4_TASK_WAIT_ code lies in the unbroken range 3 to 9.
 */
package com.garroria.uv4.uvsc.wrapper;

public final class UV4_TASK_State {
  public final static int UV4_TASK_INACTIVE = 0;
  public final static int UV4_TASK_READY = 1;
  public final static int UV4_TASK_RUNNING = 2;
  public final static int UV4_TASK_WAIT_DLY = 3;
  public final static int UV4_TASK_WAIT_ITV = 4;
  public final static int UV4_TASK_WAIT_OR = 5;
  public final static int UV4_TASK_WAIT_AND = 6;
  public final static int UV4_TASK_WAIT_SEM = 7;
  public final static int UV4_TASK_WAIT_MBX = 8;
  public final static int UV4_TASK_WAIT_MUT = 9;
}
