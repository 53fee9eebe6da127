/*
 * Wraps a native log callback held by a raw pointer, with the same ownership and delete rules as
 * the general callback wrapper; Log and LogLine pick the plain or the explicit base native call by
 * exact class. The class has no field for the logging flag, so reading and setting it both go
 * through native calls. Get returns a wrapper around a native instance without taking ownership of
 * it.
 */
package com.garroria.uv4.uvsc.wrapper;

public class UVSCLogCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  public UVSCLogCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(UVSCLogCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        UVSCWrapperDLLJNI.delete_UVSCLogCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    UVSCWrapperDLLJNI.UVSCLogCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    UVSCWrapperDLLJNI.UVSCLogCallback_change_ownership(this, swigCPtr, true);
  }

  public UVSCLogCallback() {
    this(UVSCWrapperDLLJNI.new_UVSCLogCallback(), true);
    UVSCWrapperDLLJNI.UVSCLogCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean IsLoggingEnabled() {
    return UVSCWrapperDLLJNI.UVSCLogCallback_IsLoggingEnabled(swigCPtr, this);
  }

  public void SetLoggingEnabled(boolean enabled) {
    UVSCWrapperDLLJNI.UVSCLogCallback_SetLoggingEnabled(swigCPtr, this, enabled);
  }

  public void Log(String msg) {
    if (getClass() == UVSCLogCallback.class) UVSCWrapperDLLJNI.UVSCLogCallback_Log(swigCPtr, this, msg); else UVSCWrapperDLLJNI.UVSCLogCallback_LogSwigExplicitUVSCLogCallback(swigCPtr, this, msg);
  }

  public void LogLine(String msg) {
    if (getClass() == UVSCLogCallback.class) UVSCWrapperDLLJNI.UVSCLogCallback_LogLine(swigCPtr, this, msg); else UVSCWrapperDLLJNI.UVSCLogCallback_LogLineSwigExplicitUVSCLogCallback(swigCPtr, this, msg);
  }

  /**
   * Returns null when the native side gives pointer 0; otherwise the new wrapper does not own the
   * object, so deleting or finalizing it never frees native memory.
   */
  public static UVSCLogCallback Get() {
    long cPtr = UVSCWrapperDLLJNI.UVSCLogCallback_Get();
    return (cPtr == 0) ? null : new UVSCLogCallback(cPtr, false);
  }

}
