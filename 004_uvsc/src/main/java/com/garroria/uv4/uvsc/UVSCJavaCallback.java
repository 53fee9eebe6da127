package com.garroria.uv4.uvsc;

import com.garroria.uv4.uvsc.wrapper.UVSCCallback;

import org.eclipse.core.runtime.ListenerList;

public class UVSCJavaCallback extends UVSCCallback {
  
 
  
  /**********************************************************************************************************/
  // Event Messaging
  private ListenerList fEventListeners = new ListenerList();
  
  public void addEventListener(IUVSCEventListener listener) {
    fEventListeners.add(listener);
  }
  
  public void removeEventListener(IUVSCEventListener listener){
    fEventListeners.remove(listener);
  }

  public void removeEventListeners(){
    fEventListeners.clear();
  }


  /**********************************************************************************************************/
  // start: event handler for command output
  
  /**
   * list of Output listeners
   */
  private ListenerList fOutputListeners = new ListenerList();
  /**
   * output text for console
   */
  private String fOutputText = ""; //$NON-NLS-1$
  
  /**
   * Replay then add, under the object lock, so a late listener still sees all earlier command
   * output.
   */
  public synchronized void addCommandOutputListener(IUVSCCommandOutputListener listener) {
    // append already received text so far
    listener.commandOutput(fOutputText);
    
    // add reference for updates later-on
    fOutputListeners.add(listener);
  }
  
  public void removeCommandOutputListener(IUVSCCommandOutputListener listener){
    this.fOutputListeners.remove(listener);
  }

  // end: event handler for command output
  
  /**********************************************************************************************************/
  // start: event handler for std. console output
  
  private ListenerList fOutputConsoleListeners = new ListenerList();
  
  private String fStdOutText = "";//$NON-NLS-1$
  private String fStdErrText = "";//$NON-NLS-1$
  
  /**
   * Replays both stdout and stderr buffers before registering, so a new console starts complete.
   */
  public synchronized void addOutputConsoleListener(IUVSCOutputConsoleListener listener){
    // append already received text so far
    listener.outputToStdOut(fStdOutText);
    listener.outputToStdErr(fStdErrText);

    // add reference for updates later-on
    fOutputConsoleListeners.add(listener);
  }
  
  public void removeOutputConsoleListener(IUVSCOutputConsoleListener listener){
    this.fOutputConsoleListeners.remove(listener);
  }
  // end: event handler for std. console output
  
  /**********************************************************************************************************/
  // start: event handler for serial output

  private ListenerList fSerialListeners = new ListenerList();
  
  // one buffer per serial channel 0..3
  private String[] fSerialOutput = new String[4];
  
  // the proxy this callback is registered to
  private IUVSCConsoleProxy fConsoleProxy = null;

  public void setConsoleProxy(IUVSCConsoleProxy proxy) {
  	fConsoleProxy = proxy;
  }

  public synchronized void addSerialListener(IUVSCSerialListener listener) {
    if(listener == null)
      return;
    int nChannel = listener.getChannel();
    // A listener for a channel without a buffer is ignored and never registered.
    if(nChannel < 0 || nChannel >= fSerialOutput.length) {
    	return;
    }

    // append already received text so far
    synchronized(fSerialOutput) {
      listener.output(fSerialOutput[nChannel]);
    }
    
    // add reference for updates later-on
    fSerialListeners.add(listener);
  }
  
  public void removeSerialListener(IUVSCSerialListener listener){
    this.fSerialListeners.remove(listener);
  }

  public UVSCJavaCallback() {
    clear();
  }

  public String getOutputText() {
    return this.fOutputText;
  }
  
  /**
   * Resets command and serial buffers only; the stdout and stderr buffers are kept.
   */
  public synchronized void clear() {
    this.fOutputText = "";//$NON-NLS-1$
    
    for(int i =0; i < fSerialOutput.length; i++) {
      this.fSerialOutput[i] = "";//$NON-NLS-1$
    }
  }

  @Override
  public synchronized void delete(){
    clear();
    fEventListeners.clear();
    fOutputListeners.clear();
    fOutputConsoleListeners.clear();
    fSerialListeners.clear();
    super.delete();
  }
  
  /* (non-Javadoc)
   * @see com.garroria.uv4.uvsc.wrapper.UVSCCallback#Output(java.lang.String)
   */
  @Override
  public void Output(String msg) {    
    // While flashing, command output is also copied to the stdout console.
    if(fConsoleProxy != null && fConsoleProxy.isFlashing()) {
      this.outputToStdOut(msg);
    }
    
    // keep the output text in the buffer
    // under the lock that the replay in addCommandOutputListener holds
    synchronized(this){
      this.fOutputText += msg;
    }
    
    // Stays false if every listener threw, so the command console is opened as a fallback.
    boolean listenerAvailable = false;
    
    // forward the output to all registered listeners
    for(Object listener : this.fOutputListeners.getListeners()){
      try{
        ((IUVSCCommandOutputListener)listener).commandOutput(msg);
        // listener has handled the message
        listenerAvailable = true; 
        
      } catch(Exception e){
        // in case the listener threw a exception, remove the listener and
        // continue with the next one.
        removeCommandOutputListener((IUVSCCommandOutputListener)listener);
      }
    }
    
    // With no working listener the proxy opens a console that can then register and get the
    // replayed buffer.
    if(!listenerAvailable && this.fConsoleProxy != null) {
      this.fConsoleProxy.openCommandConsole();
    }
  }

  public void outputToStdOut(String data) {
    
    // keep the output text in the buffer for later-on access
    // under the lock that the replay in addOutputConsoleListener holds
    synchronized(this){
      this.fStdOutText += data;
    }
    
    boolean listenerAvailable = false;
    
    // forward the output to all registered listeners
    for(Object listener : this.fOutputConsoleListeners.getListeners()){
      try{
        ((IUVSCOutputConsoleListener)listener).outputToStdOut(data);
        
        // listener has handled the message
        listenerAvailable = true; 

      } catch(Exception e){
        // in case the listener threw a exception, remove the listener and
        // continue with the next one.
        removeOutputConsoleListener((IUVSCOutputConsoleListener)listener);
      }
    }
    if(!listenerAvailable && this.fConsoleProxy != null) {
      this.fConsoleProxy.openOutputConsole();
    }
  }

  public void outputToStdErr(String data) {
    boolean listenerAvailable = false;
    // keep the output text in the buffer for later-on access
    // under the lock that the replay in addOutputConsoleListener holds
    synchronized(this){
      this.fStdErrText += data;
    }
    
    // forward the output to all registered listeners
    for(Object listener : this.fOutputConsoleListeners.getListeners()){
      try{
        ((IUVSCOutputConsoleListener)listener).outputToStdErr(data);
        
        // listener has handled the message
        listenerAvailable = true; 
        
      } catch(Exception e){
        // in case the listener threw a exception, remove the listener and
        // continue with the next one.
        removeOutputConsoleListener((IUVSCOutputConsoleListener)listener);
      }
    }
    if(!listenerAvailable && this.fConsoleProxy != null) {
      this.fConsoleProxy.openOutputConsole();
    }
  }

  /* (non-Javadoc)
   * @see com.garroria.uv4.uvsc.wrapper.UVSCCallback#OutputSerial(int, java.lang.String)
   */
  @Override
  public void OutputSerial(int nChannel, String data) {

    // Negative channels are routed to the std consoles; only 0..3 go to the serial buffers.
    switch(nChannel) {
    case -2: // stderr channel
      outputToStdErr(data);
      return;
    case -1: // stdout channel
      outputToStdOut(data);
      return;
    case 0:
    case 1:
    case 2:
    case 3:
      break;
    default:
      return;
    }

    synchronized(this.fSerialOutput) {
      // Index is safe here because the switch above only lets 0..3 through.
      this.fSerialOutput[nChannel] += data;
    }
    
    this.notifySerialListeners(data, nChannel);
  }

  /* (non-Javadoc)
   * @see com.garroria.uv4.uvsc.wrapper.UVSCCallback#ClearSerialOutput(int)
   */
  @Override
  public void ClearSerialOutput(int nChannel) {
    // notify the listeners immediately; the buffered text is kept
    this.notifySerialListeners(null, nChannel);
  }

  public void OutputSerial(int nChannel, byte[] buf, int nSize) {
    // Decodes with the platform default charset; nSize must not exceed buf.length.
    String s = new String(buf, 0, nSize);
  	OutputSerial(nChannel, s);
  }
  
  public void OutputSerial(int nChannel, short[] buf, int nSize) {
  	char[] cArray = new char[nSize];
  	
  	// Each short is taken as one UTF-16 unit, e.g. 0x0041 becomes 'A'; negative values wrap to
  	// high chars.
  	for(int i = 0; i < nSize; i++) {
  		cArray[i] = (char)buf[i];
  	}

  	String s = new String(cArray, 0, nSize);
  	OutputSerial(nChannel, s);
  }

  private void notifySerialListeners(String s, int nChannel) {
    boolean listenerAvailable = false;
    
    // forward the output to all registered listeners
    for(Object listener : this.fSerialListeners.getListeners()){
      // Listeners of other channels are skipped and do not count as available.
      boolean dataForListener = ((IUVSCSerialListener)listener).getChannel() == nChannel;
      if(dataForListener) {
        try{
          ((IUVSCSerialListener)listener).output(s);
          listenerAvailable = true;
        } catch(Exception e) {
          // in case the listener threw a exception, remove the listener and
          // continue with the next one.
          removeSerialListener((IUVSCSerialListener)listener);
        }
      }
    }
    // Also runs for ClearSerialOutput, so clearing an unwatched channel opens its console.
    if(!listenerAvailable && this.fConsoleProxy != null) {
      this.fConsoleProxy.openConsole(nChannel);
    }
  }
  
  public void LogOut(String msg) {
    
  }

  /* (non-Javadoc)
   * @see com.garroria.uv4.uvsc.wrapper.UVSCCallback#Event(java.lang.String)
   */
  @Override
  public void Event(String event) {
    // No fallback console here; events with no listener are dropped.
    for (Object listener : this.fEventListeners.getListeners()) {
      try {
        ((IUVSCEventListener) listener).handleUVSCEvent(event);
      } catch (Exception e) {
        // in case the listener threw a exception, remove the listener and
        // continue with the next one.
        removeEventListener((IUVSCEventListener) listener);
      }
    }
  }


}
