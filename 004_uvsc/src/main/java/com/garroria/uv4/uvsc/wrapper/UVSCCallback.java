/*
 * Wraps a native callback object, held by a raw pointer, so that Java subclasses can override its
 * handlers. The no-argument constructor allocates the native object, owns it, and connects it to
 * this instance, while the two-argument constructor only adopts a pointer. The ownership flag
 * decides whether delete, called directly or from finalize, frees native memory.
 */
package com.garroria.uv4.uvsc.wrapper;

public class UVSCCallback {
  /**
   * Address of the native object; it is 0 after delete has run or when the wrapper was built with
   * 0.
   */
  private long swigCPtr;
  protected boolean swigCMemOwn;

  public UVSCCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps null to 0 instead of throwing a NullPointerException.
   */
  public static long getCPtr(UVSCCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only if this wrapper owns it, and clears the flag first so that a
   * second call or the finalizer cannot free it twice; the pointer is zeroed either way.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        UVSCWrapperDLLJNI.delete_UVSCCallback(swigCPtr);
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
    UVSCWrapperDLLJNI.UVSCCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    UVSCWrapperDLLJNI.UVSCCallback_change_ownership(this, swigCPtr, true);
  }

  public UVSCCallback() {
    this(UVSCWrapperDLLJNI.new_UVSCCallback(), true);
    UVSCWrapperDLLJNI.UVSCCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void MsgBox(String pMsg, String pCaption, long uiType) {
    // An exact class test picks the plain native call; any subclass instance, even one that does
    // not override MsgBox, takes the explicit base call instead.
    if (getClass() == UVSCCallback.class) UVSCWrapperDLLJNI.UVSCCallback_MsgBox(swigCPtr, this, pMsg, pCaption, uiType); else UVSCWrapperDLLJNI.UVSCCallback_MsgBoxSwigExplicitUVSCCallback(swigCPtr, this, pMsg, pCaption, uiType);
  }

  public void Event(String event) {
    if (getClass() == UVSCCallback.class) UVSCWrapperDLLJNI.UVSCCallback_Event(swigCPtr, this, event); else UVSCWrapperDLLJNI.UVSCCallback_EventSwigExplicitUVSCCallback(swigCPtr, this, event);
  }

  public void Log(String msg) {
    if (getClass() == UVSCCallback.class) UVSCWrapperDLLJNI.UVSCCallback_Log(swigCPtr, this, msg); else UVSCWrapperDLLJNI.UVSCCallback_LogSwigExplicitUVSCCallback(swigCPtr, this, msg);
  }

  public void Output(String msg) {
    if (getClass() == UVSCCallback.class) UVSCWrapperDLLJNI.UVSCCallback_Output(swigCPtr, this, msg); else UVSCWrapperDLLJNI.UVSCCallback_OutputSwigExplicitUVSCCallback(swigCPtr, this, msg);
  }

  public void OutputSerial(int nChannel, String data) {
    if (getClass() == UVSCCallback.class) UVSCWrapperDLLJNI.UVSCCallback_OutputSerial(swigCPtr, this, nChannel, data); else UVSCWrapperDLLJNI.UVSCCallback_OutputSerialSwigExplicitUVSCCallback(swigCPtr, this, nChannel, data);
  }

  public void ClearSerialOutput(int nChannel) {
    if (getClass() == UVSCCallback.class) UVSCWrapperDLLJNI.UVSCCallback_ClearSerialOutput(swigCPtr, this, nChannel); else UVSCWrapperDLLJNI.UVSCCallback_ClearSerialOutputSwigExplicitUVSCCallback(swigCPtr, this, nChannel);
  }

}
