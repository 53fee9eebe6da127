/*
 * Represents a local variable that is either bound to a stack frame or attached directly to a
 * target. It reports its frame through the inherited UV4 stack-frame accessor.
 */
package com.garroria.uv4.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDILocalVariable;
import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;

public class UV4CDILocalVariable extends UV4CDIVariable implements ICDILocalVariable 
{
	public UV4CDILocalVariable(int id, UV4CDIStackFrame stackFrame, String name, int memberCount, int typeSize, int flags) 
	{
		super(id, stackFrame, name, memberCount, typeSize, flags);
	}

	/**
	 * This constructor attaches the variable to the target alone, with no stack frame passed in.
	 */
	public UV4CDILocalVariable(int id, UV4CDITarget target, String name, int memberCount, int typeSize, int flags) 
	{
		super(id, target, name, memberCount, typeSize, flags);
	}

	/**
	 * Returns whatever frame the base class holds, typed as ICDIStackFrame.
	 */
	public ICDIStackFrame getStackFrame() throws CDIException 
	{
		return getUV4StackFrame();
	}
}
