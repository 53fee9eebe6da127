/*
 * Represents one task of the target as a CDT thread, holding its task state and its call stack.
 * updateStackFrames rebuilds the stack from the UVSC wrapper while the thread is suspended and the
 * target active, reusing frame objects by index. getStackFrames and its range form hand out the
 * last result of that update. When the wrapper reports no frames but the task is running, a single
 * frame is built from the current PC. Variable invalidation and updates are forwarded to every
 * cached frame, and the no-argument execution methods map onto forms inherited from
 * UV4CDIExecuteObject.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.uvsc.wrapper.UV4_TASK_State;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.math.BigInteger;
import java.util.Vector;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDILocation;
import org.eclipse.cdt.debug.core.cdi.model.ICDISignal;
import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;
import org.eclipse.cdt.debug.core.cdi.model.ICDIThread;
import org.eclipse.cdt.debug.core.cdi.model.ICDIThreadStorage;
import org.eclipse.cdt.debug.core.cdi.model.ICDIThreadStorageDescriptor;

public class UV4CDIThread extends UV4CDIExecuteObject implements ICDIThread {

  /**
   * The zero length array of stack frames returned when there are no stack frames.
   */
	static ICDIStackFrame[] noStack = new ICDIStackFrame[] {};     
           
  private BigInteger fPC = BigInteger.valueOf(0);
  private String fName;
  /**
   * Index into fStateStrings as set by setTaskState; it stays 0 until first set.
   */
  private int fTaskState = 0;
  private int fID = 0;
  /**
   * Frame objects in wrapper order, with index i holding the frame whose ID is i + 1; they are
   * kept between updates for reuse.
   */
  private Vector<UV4CDIStackFrame> fStackFrames = new Vector<UV4CDIStackFrame>();
  /**
   * The array getStackFrames returns, in reverse order of fStackFrames.
   */
  private ICDIStackFrame[] fStackFrameArray = null; 
  
	/**
	 * Indexed by task state; getTaskStateString never uses entry 0.
	 */
	private static final String[] fStateStrings = new String[] {
		"INACTIVE",
		"READY",
		"RUNNING",
		"WAIT_DLY",
		"WAIT_ITV",
		"WAIT_OR",
		"WAIT_AND",
		"WAIT_SEM",
		"WAIT_MBX",
		"WAIT_MUT"
	};

	
	public UV4CDIThread(UV4CDITarget target, int nTask, String name) {
		super(target);
		
		fName = name;
		fID = nTask;
		
		fStackFrameArray = new ICDIStackFrame[]{};
	}
	
	
	public int getID(){
		return fID;
	}
	
	public String toString() {
		
		// Gives the name, then " - " and the state only for a nonzero task ID with a known state;
		// for example name "main", ID 3 and state 2 give "main - RUNNING".
		String str = "";

		if( fName != null ){
			str+= fName;
		}
		
		if(getID() != 0 ){
			String taskState = getTaskStateString();
			if( taskState.length() > 0 ){
				str += " - ";
				str += taskState; 
			}
		}  	
		return  str;
	}
	
  public String getTaskStateString() {
  	String stateStr = "";
  	// States outside 1 to 9, and task ID 0, give an empty string.
  	if( fID != 0 && (fTaskState > 0 && fTaskState < 10)) 
  		stateStr = fStateStrings[fTaskState];
    return stateStr;
  }  

  
  public int getTaskState() {
    return fTaskState;
  }
  
  
  public boolean isTaskActive() {
    // UV4_TASK_RUNNING is the RUNNING entry of fStateStrings.
    return (fTaskState == UV4_TASK_State.UV4_TASK_RUNNING);
  }
  
  /**
   * Set the state of task.
   * @return true If the task state was changed.
   */
  public boolean setTaskState(int state){
  	if(fTaskState != state){
  		fTaskState = state;
  		return true;
  	}
  	return false;
  }
  
	public  ICDIThreadStorage createThreadStorage(ICDIThreadStorageDescriptor varDesc)  throws CDIException {
		return null;
	}  

	public  boolean equals(ICDIThread thread)  {
      // UV4 threads compare by task ID only; other threads fall back to the inherited equals.
      if (thread instanceof UV4CDIThread)
      {
          UV4CDIThread cthread = (UV4CDIThread)thread;
          if (getID() == cthread.getID())
          {
              return true;
          }
          return false;
      }
      return super.equals(thread);
  }


  public int getStackFrameCount() throws CDIException {
    // The frames getStackFrames hands out; frame objects kept for reuse are not counted.
    return getStackFrames().length;
  }
  
  
  public synchronized ICDIStackFrame[] getStackFrames() throws CDIException {
 	if(fStackFrameArray!=null) 
 		return fStackFrameArray;
 	else
   	return noStack;
  }

  public UV4CDIStackFrame getTopLevelFrame(){
  	if(fStackFrames.size()>0)
  		return fStackFrames.get(0);
  	else 
  		return null;
  }

  public ICDIStackFrame[] getStackFrames( int lowFrame, int highFrame) throws CDIException {
    // Requests whose bounds are out of order, or whose high end reaches the frame count, yield the
    // empty array rather than an exception.
    if (lowFrame > highFrame || highFrame >= getStackFrameCount()) {
      return noStack;
    }
    int count = highFrame - lowFrame + 1;
    ICDIStackFrame[] allStackFrames = getStackFrames();
    // A range as long as the whole stack returns the cached array itself; otherwise, for example
    // with 5 frames and the range 1..3, entries 1, 2 and 3 are copied into a new array of 3.
    if (count == getStackFrameCount()) 
      return allStackFrames;
    
    ICDIStackFrame[] stackFrames = new ICDIStackFrame[count];
    for ( int i = lowFrame, j = 0; i <= highFrame; i++, j++ ) {
      stackFrames[j] = allStackFrames[i];
    }
    return stackFrames;
  }

  
  /**
   * Updates stack frames for the thread. 
   * A call to <code>getStackFrames</code> will
   * return the last computed stack frames.
   */
  
  
  public void updateStackFrames() {
  	
  	// The array is cleared first, so a running thread or an inactive target leaves getStackFrames
  	// empty.
  	fStackFrameArray = noStack;
  	UV4CDIStackFrame frame = null;
  	
  	if (!isSuspended() || !getUV4Target().isActive())
          return;
  	
  	final UVSCWrapper wrapper = getUV4Target().getUVSCWrapper();
  	
    int nFrames = wrapper.GetStackFrameCount(fID);
    if (nFrames > 0) {
    	fStackFrameArray = new ICDIStackFrame[nFrames];
    	// Resizing truncates frames left over from a deeper previous stack and adds null slots for
    	// new ones.
    	fStackFrames.setSize(nFrames);
    	
      for(int i=0;  i<nFrames;i++) {
      	int nID = i + 1;
      	// Wrapper order is reversed: with 3 frames, ID 1 goes to index 2 and ID 3 to index 0.
      	int level = nFrames - i - 1;
      	
	  	  String data = wrapper.GetStackFrameString(fID, nID);
	  	  
	  	  frame = fStackFrames.get(i);
	  	  
	  	  // A null slot or the ID-0 frame from the PC path is replaced; other frames are reused
	  	  // and refreshed by setData.
	  	  if(frame==null || frame.getID() == 0){
	  	  	frame = new UV4CDIStackFrame(this,nID);
	  	  	fStackFrames.set(i, frame);
	  	  }
	  	  frame.setData(data);	  	  
	  	  fStackFrameArray[level] = frame;
	    }
      return;
    }else{
    	// With no frames reported, only a task in the running state gets a frame.
    	if(isTaskActive()){
    		
			    fPC = wrapper.GetPC();
			    String data = wrapper.AddressToFileLine(fPC);
			    if(data.isEmpty()){
			    	// Without file and line data, the PC alone is formatted into the frame string,
			    	// for example "00001A2B|||-1", giving an empty function, an empty file and
			    	// line -1.
			    	data = String.format("%08X|||-1", fPC);
			    }
			    frame = new UV4CDIStackFrame(this,0);
			    frame.setData(data);  
			    // The cache then holds just this ID-0 frame, which the next update that lists
			    // frames replaces.
			    fStackFrames.setSize(1);
			    fStackFrames.set(0, frame); 
	  	  
			    fStackFrameArray = new ICDIStackFrame[]{frame};
    	}
    }
  }  

  public void clearStackFrames() {
    // Only the reused frame objects are dropped; the last array handed out by getStackFrames stays
    // until the next updateStackFrames.
    fStackFrames.clear();
  }

  public void invalidateVariables(){
		for (UV4CDIStackFrame frame : fStackFrames) {
			frame.invalidateVariables();
		}
  }
  
  /**
   * Each cached frame is updated in order; an exception from one frame stops the loop and reaches
   * the caller.
   */
  public void updateVariables() throws CDIException{
		for (UV4CDIStackFrame frame : fStackFrames) {
			frame.updateVariables();
		}
  }
  
  

  public ICDIThreadStorageDescriptor[] getThreadStorageDescriptors() throws CDIException  {
    return null;
  }

  /**
   * The CDI convenience operations below delegate to inherited forms: jump resumes at the
   * location, runUntil steps until it, signals resume with no signal unless one is given, and the
   * steps use a count of 1.
   */
  public void jump(ICDILocation location) throws CDIException {
    resume(location);
  }

  public void resume() throws CDIException  {
    resume(false);
  }

  public void runUntil(ICDILocation location) throws CDIException {
    stepUntil(location);
  }

  public void signal() throws CDIException {
    resume(false);
  }

  public void signal(ICDISignal signal) throws CDIException {
    resume(signal);
  }

  public void stepInto() throws CDIException {
    stepInto(1);
  }

  public void stepIntoInstruction() throws CDIException {
    stepIntoInstruction(1);
  }

  public void stepOver() throws CDIException {
    stepOver(1);
  }

  public void stepOverInstruction() throws CDIException {
    stepOverInstruction(1);
  }
	
}
