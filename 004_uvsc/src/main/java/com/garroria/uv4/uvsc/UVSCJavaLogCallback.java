/*
 * Relays native log messages to Java listeners: Log hands each message to every registered
 * listener in turn. The constructor stores itself in the static instance that getInstance returns,
 * and delete clears that reference before releasing the native side.
 */
package com.garroria.uv4.uvsc;

import com.garroria.uv4.uvsc.wrapper.UVSCLogCallback;

import org.eclipse.core.runtime.ListenerList;

public class UVSCJavaLogCallback extends UVSCLogCallback {
    
  /**
   * Set by each constructor, so it refers to the most recently built callback.
   */
  static UVSCJavaLogCallback instance = null;
  
  private final ListenerList logListenerList = new ListenerList();
  
  public void addListener(IUVSCLogListener listener) {
    logListenerList.add(listener);
  }

  public void removeListener(IUVSCLogListener listener) {
    logListenerList.remove(listener);
  }

  
  public UVSCJavaLogCallback() {
    UVSCJavaLogCallback.instance = this;
  }
  
  @Override
  public synchronized void delete() {
    UVSCJavaLogCallback.instance = null;
    super.delete();
  }
  
  public static UVSCJavaLogCallback getInstance() {
    return instance;
  }
  
  /* (non-Javadoc)
   * @see com.garroria.uv4.uvsc.wrapper.UVSCLogCallback#Log(java.lang.String)
   */
  @Override
  public void Log(String msg) {
    for(Object listener : this.logListenerList.getListeners()){
      try{
        ((IUVSCLogListener)listener).log(msg);
      } catch(Exception e){
        // A listener that throws is dropped, so later messages skip it while the rest still get
        // this one.
        removeListener((IUVSCLogListener)listener);
      }
    }
  }
}
