/*
 * Exposes the CDI step, step-return, resume and suspend interfaces by forwarding each call
 * unchanged to the owning UV4CDITarget. It keeps no state of its own. Counts, locations, values
 * and signals pass straight through, so ordering, validation and errors all come from the target.
 * Suspended state is likewise read from the target.
 */
package com.garroria.uv4.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDILocation;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExecuteResume;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExecuteStep;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExecuteStepReturn;
import org.eclipse.cdt.debug.core.cdi.model.ICDISignal;
import org.eclipse.cdt.debug.core.cdi.model.ICDISuspend;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;

public class UV4CDIExecuteObject extends UV4CDIObject 
	implements ICDIExecuteStep, ICDIExecuteStepReturn, ICDIExecuteResume, ICDISuspend 
{
	public UV4CDIExecuteObject(UV4CDITarget target) 
	{
		super(target);
	}

	/**
	 * The count passes through without checks.
	 */
	public void stepInto(int count) throws CDIException 
	{
		getUV4Target().stepInto(count);
	}

	public void stepIntoInstruction(int count) throws CDIException 
	{
		getUV4Target().stepIntoInstruction(count);		
	}

	public void stepOver(int count) throws CDIException 
	{
		getUV4Target().stepOver(count);
	}

	public void stepOverInstruction(int count) throws CDIException 
	{
		getUV4Target().stepOverInstruction(count);
	}

	/**
	 * Stepping until a location is handed to the target as the ICDILocation it receives.
	 */
	public void stepUntil(ICDILocation location) throws CDIException 
	{
		getUV4Target().stepUntil(location);
	}

	public void stepReturn() throws CDIException 
	{
		getUV4Target().stepReturn();
	}

	public void stepReturn(ICDIValue value) throws CDIException 
	{
		getUV4Target().stepReturn(value);
	}

	public void resume(boolean passSignal) throws CDIException 
	{
		getUV4Target().resume(passSignal);		
	}

	public void resume(ICDILocation location) throws CDIException 
	{
		getUV4Target().resume(location);
	}

	/**
	 * The signal object is forwarded as given.
	 */
	public void resume(ICDISignal signal) throws CDIException 
	{
		getUV4Target().resume(signal);		
	}

	/**
	 * Suspended state is read from the target on every call, not cached here.
	 */
	public boolean isSuspended() 
	{
		return getUV4Target().isSuspended();
	}

	public void suspend() throws CDIException 
	{
		getUV4Target().suspend();
	}
}
