/*
 * Holds the display string of one variable's value, together with the string it had before the
 * last update, so value changes can be detected. Flags, validity, frame and thread IDs, and
 * children are forwarded to the owning variable. The constructor registers the new value with that
 * variable. After dispose the variable and type are gone, so those queries return 0, false, null,
 * an empty type name or the shared empty child array.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.model.types.UV4Type;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIDisposable;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;
import org.eclipse.cdt.debug.core.cdi.model.ICDIVariable;
import org.eclipse.cdt.debug.core.cdi.model.type.ICDIType;

public class UV4CDIValue extends UV4CDIObject implements ICDIValue, ICDIDisposable

{
	private String fValueString;
  private String fPreviousValueString;
  private UV4Type fType = null;
  UV4CDIVariable fVariable;
  
  
  public UV4CDIValue(UV4CDIVariable var, UV4Type type, String value) {
  	super(var.getUV4Target());
    fVariable 					= var;
    fValueString 				= value;
    // Previous and current strings start equal, so a fresh value reports no change.
    fPreviousValueString = value;   
    fType 							= type;
    var.setUV4Value(this);   	
  }
  
	public int getFlags() {
		if(fVariable!=null)
			return fVariable.getFlags();
		return 0;
	}
  
  public boolean isValid(){
  	if(fVariable!=null&&fVariable.isValid())
  		return true;
  	return false;
  }
  

  public UV4CDIStackFrame getUV4StackFrame() {
  	if(fVariable!=null)
  		return fVariable.getUV4StackFrame();
  	return null;
  }

 public int getFrameID() {
  	if(fVariable!=null)
  		return fVariable.getFrameID();
  	return 0;
  }

 public int getThreadID() {
  	if(fVariable!=null)
  		return fVariable.getThreadID();
  	return 0;
  }
  
  
  public boolean hasValueChanged(){
  	return !fPreviousValueString.equals(fValueString);
  }
  
  
  public boolean updateValue(String value){
  	// The previous string is overwritten on every call, so a change shows only until the next
  	// update: "1" then "2" reports changed, but a second "2" does not.
  	fPreviousValueString = fValueString;
	  if (! fValueString.equals(value) ) {
	  	fValueString = value;
	    return true;
	  }
	  return false;
  }
	
	
  public String getValueString() throws CDIException  {
    return fValueString;
  }

  
  public ICDIVariable[] getVariables() throws CDIException  {
    
  	if(fVariable!=null)
  		return fVariable.getVariables();
  	
    return UV4CDIVariable.NO_CHILDREN;
  }
	
  
  @Override
  public boolean equals(Object obj){
  	// Equality and the hash use only the value string, so values of different variables with the
  	// same text are equal.
  	if((obj instanceof UV4CDIValue) && ((UV4CDIValue)obj).fValueString.equals(fValueString))
  		return true;
    return false;  	
  }

  
  @Override
  public int hashCode(){
  	return fValueString.hashCode();
  }
  
  
  
  public int getChildrenNumber() throws CDIException {
    if(fVariable!=null)
    	return fVariable.getChildrenNumber();
    return 0;
  }

  
  public ICDIType getType() throws CDIException {
    return fType;
  }

  
  public String getTypeName() throws CDIException {
    if(fType!=null)
    	return fType.getTypeName();
    return "";
  }

  
  public boolean hasChildren() throws CDIException {
    if(fVariable!=null&&fVariable.hasChildren())
    	return true;    	
    return false;
  }

  
  public void dispose()  {
  	fType = null;
    fVariable = null;
  }
	
}
