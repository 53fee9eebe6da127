/*
 * Represents one call-stack frame of a debugged task for CDT. The frame is filled from a
 * pipe-separated frame string and fills its argument and local variable objects only when asked.
 * setData must run first: it parses the location into a locator and fetches the variable count
 * that updateVariables checks. updateVariables enumerates variables through the UVSC wrapper,
 * reuses variable objects by slot, and splits them into the argument and local descriptor arrays
 * that the getters return. invalidateVariables clears those arrays and marks each cached variable
 * stale, so the next getter call fetches them again.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.UV4EventManager;
import com.garroria.uv4.core.cdi.UV4Locator;
import com.garroria.uv4.core.cdi.UV4VariableManager;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDILocator;
import org.eclipse.cdt.debug.core.cdi.model.ICDIArgument;
import org.eclipse.cdt.debug.core.cdi.model.ICDIArgumentDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDILocalVariable;
import org.eclipse.cdt.debug.core.cdi.model.ICDILocalVariableDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;
import org.eclipse.cdt.debug.core.cdi.model.ICDIThread;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;
import org.eclipse.cdt.utils.Addr32;

public class UV4CDIStackFrame extends UV4CDIObject implements ICDIStackFrame {
	
  
  private UV4CDIThread fThread;
  private String fName = ""; 
  private int fID = 0; 
  private Addr32 	fPC = null;
  private String fFileName = "";
  private int fLine = -1;
  private UV4Locator fLocator = null;
  /**
   * Variable count reported by the wrapper at the last setData; zero or less makes updateVariables
   * do nothing.
   */
  private int fVariablesCount = 0;
  private boolean fVariablesValid = false;
  /**
   * Variable objects by wrapper enumeration index, kept across updates so the same object is
   * refreshed instead of recreated; slots whose id was zero hold null.
   */
  private Vector<UV4CDILocalVariable> fVariables = new Vector<UV4CDILocalVariable>();

  
	private final static ICDILocalVariableDescriptor[] NO_VARIABLES = new ICDILocalVariableDescriptor[] {};  	
	private final static ICDIArgumentDescriptor[] NO_ARGUMENTS = new ICDIArgumentDescriptor[] {};    

	/**
	 * Filled by updateVariables and reset to the shared empty arrays whenever the cache is
	 * cleared, so the getters never return null.
	 */
	protected ICDILocalVariableDescriptor[] fLocalsArray = NO_VARIABLES;  	  
	protected ICDIArgumentDescriptor[] fArgumentVarArray = NO_ARGUMENTS;    
	
  public UV4CDIStackFrame(UV4CDIThread thread, int nID) {
  	super(thread.getUV4Target());
  	fID = nID;
  	fThread = thread;
  }
  
  public UV4CDIThread getUV4Thread() {
  	return fThread;
  }
  
  private String getName() {
  	return fName;
  }
  
  
  /**
   * The level is the wrapper's frame ID: 1-based for frames listed by the wrapper, 0 for the
   * single frame the thread builds from the PC.
   */
  public int getLevel() {
  	return fID;
  }
  
  
  public int getID() {
  	return fID;
  }
  

  public void setData(String data) {
  	fFileName = null;
  	fName = null;
  	fLine = 0;

    // Empty data yields a locator at address zero with no file or function.
    if(data.isEmpty()){
    	fPC = Addr32.ZERO;
      fLine = 0;
      fLocator = new UV4Locator(fFileName, fName, fLine, fPC.getValue());    	
      return;
    }

  	
	  // Fields are address hex digits, function, file and line; the -1 limit keeps trailing empty
	  // fields, so "00001A2B|||-1" still gives four entries.
	  String strings[] = data.split("\\|", -1); // << || line number empty
	  String pc = "0x" + strings[0];
	  Addr32 newPC = new Addr32(pc);
	  
	  final UV4CDITarget target = getUV4Target();
	  // The variable count is fetched again on every call, even when the location is kept, and it
	  // is what updateVariables later tests.
	  UVSCWrapper wrapper = target.getUVSCWrapper();
	  
	  //
	  // Calculate variables count.
	  //
	  fVariablesCount = wrapper.GetVariableCount(0, fID,fThread.getID());

	  // 
	  // PC changed.
	  //
	  if(fPC == null || newPC != fPC){
  	
		  fPC = newPC;
		  // An empty function name becomes null, which also makes equals reject this frame.
		  fName = strings[1];
	    if(fName.isEmpty())
	    	fName = null;

	    fFileName = null;
	    if(! strings[2].isEmpty()) {
		    fFileName = strings[2];
	    }
	      
	    final String line = strings[3];
	    try {
		    // An empty line field keeps the 0 set at the start of the method; an unparsable one is
		    // printed and leaves it as well.
		    if(! line.isEmpty()){
		    	fLine = Integer.parseInt(line);
		    }  
	    }catch(NumberFormatException e ){
	    	e.printStackTrace();
	    }	    
	    
	    fLocator = new UV4Locator(fFileName, fName, fLine, fPC.getValue());     
	  } 
	  return;
  }
  
  public void updateVariables() throws CDIException{
	  
	  final UV4CDITarget target = getUV4Target();
	  // Nothing is fetched while the cache is valid, when setData saw no variables, or when the
	  // target is not active; the arrays then keep their current contents.
	  if(fVariablesValid|| fVariablesCount <= 0 || !target.isActive()) 
		  return;
	  
	  fLocalsArray = NO_VARIABLES;
	  fArgumentVarArray = NO_ARGUMENTS;
	  
	  final UV4EventManager eventManager = target.getUV4Session().getUV4EventManager();
	  final UV4VariableManager varManager  = target.getUV4Session().getUV4VariableManager();
	  
	  final List<UV4CDIArgument> arguments = new ArrayList<UV4CDIArgument>();
	  final List<UV4CDILocalVariable> locals = new ArrayList<UV4CDILocalVariable>();
	  final UVSCWrapper wrapper = target.getUVSCWrapper();
	  
	  // EnumVariables returns the slot count; resizing the vector to it drops objects past the end
	  // and adds null slots.
	  final int count = wrapper.EnumVariables(0, fID,fThread.getID()); 
	  
	  fVariables.setSize(count);
	    
	  final int nTask = fThread.getID();
	  for(int i=0;i < count;i++){
		  final int id = wrapper.GetVariableID(0, fID, nTask, i);
		  // A zero id means there is no variable in this slot, so the slot is skipped and left as
		  // it was.
		  if(id==0)
			  continue;
		  // An existing object is refreshed in place through the variable manager, so each slot
		  // keeps the same variable object across updates.
		  UV4CDILocalVariable var = fVariables.get(i);
		  if( var == null){
			 var = (UV4CDILocalVariable)varManager.createVariable(target, this, id, fID,nTask);
			 fVariables.set(i, var);	
		  }else{
			 varManager.updateVariable(target,var,id,fID,nTask);
		  }
		  // The variable manager decides the class; arguments go to the argument array and
		  // everything else to locals, both in slot order.
		  if(var  instanceof UV4CDIArgument){
			  arguments.add((UV4CDIArgument)var);			 
		  }else{
			  locals.add(var);
		  }
	  }
	  
	  fLocalsArray = locals.toArray(NO_VARIABLES);
	  fArgumentVarArray = arguments.toArray(NO_ARGUMENTS);

	  // The flag is set before events fire, so a getter called during fireEvents returns these
	  // arrays rather than enumerating again.
	  fVariablesValid = true;	
	  eventManager.fireEvents();
	  return;
  }
  
  /**
   * Invalidates the cached variables of this stack frame.
   */ 
  public void invalidateVariables(){
	  fVariablesValid = false;
	  fLocalsArray = NO_VARIABLES;
	  fArgumentVarArray = NO_ARGUMENTS;
	  
	  for (UV4CDIVariable var : fVariables)
	    if (var != null) // slots with a zero variable id stay empty
	      var.invalidate();      
  }
  
  
  public ICDIArgument createArgument(ICDIArgumentDescriptor varDesc) throws CDIException {
	    // Descriptors from this frame are already the variable objects, so the cast returns the
	    // same object; any other descriptor type gives null.
	    if ( varDesc instanceof UV4CDIArgument ) {
	      return (ICDIArgument)varDesc;
	    }
	    return null;	  
  }


  public ICDILocalVariable createLocalVariable(ICDILocalVariableDescriptor varDesc) throws CDIException {
	    if ( varDesc instanceof UV4CDILocalVariable ) {
	      return (ICDILocalVariable)varDesc;
	    }
	    return null;	  
  }

  
  public boolean equals(ICDIStackFrame stackframe) {
    // Frames match on ID, an equal thread and an equal non-null function name; a frame with no
    // function name never equals another.
    if ( stackframe != null && stackframe instanceof UV4CDIStackFrame  ) {
      UV4CDIStackFrame sf = (UV4CDIStackFrame)stackframe;
      if ( sf.fID == fID && sf.getThread() != null && 
           sf.getThread().equals(getThread()) && sf.getName() != null && sf.getName().equals(getName()) ) {
        return true;
      }
      return false;
    }
    return false;
  }

	  
  public ICDIArgumentDescriptor[] getArgumentDescriptors() throws CDIException {
		// Runs updateVariables on demand; if that returns early, the previous arrays, possibly
		// empty, are returned.
		if (!fVariablesValid) {
			updateVariables();
		}
		return fArgumentVarArray;
  }

  public ICDILocalVariableDescriptor[] getLocalVariableDescriptors() throws CDIException  {
		if (!fVariablesValid) {
			updateVariables();
		}
		return fLocalsArray;
  }

  @Override
  public ICDILocator getLocator() {
  	// A frame that was never given data still gets a locator, at address zero with no file or
  	// function.
  	if(fLocator==null)
  		fLocator = new UV4Locator(null, null, 0, BigInteger.ZERO);  	
  	return fLocator;
  }

  public ICDIThread getThread() {
    return fThread;
  }

  public void stepReturn() throws CDIException {
    getUV4Target().stepReturn();
  }

  public void stepReturn(ICDIValue value) throws CDIException {
    getUV4Target().stepReturn(value);
  }
  
}
