/*
 * Marks a local variable as a function argument for CDI, with all state and behavior coming from
 * UV4CDILocalVariable.
 */
package com.garroria.uv4.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.model.ICDIArgument;

public class UV4CDIArgument extends UV4CDILocalVariable implements ICDIArgument 
{
	public UV4CDIArgument(int id, UV4CDIStackFrame stackFrame, String name, int memberCount, int typeSize, int flags)
	{
		super(id, stackFrame, name, memberCount, typeSize, flags);
	}
}
