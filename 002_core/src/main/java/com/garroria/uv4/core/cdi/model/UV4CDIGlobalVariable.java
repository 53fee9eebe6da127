/*
 * Marks a target-level variable as global for CDI, adding nothing to UV4CDIVariable.
 */
package com.garroria.uv4.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.model.ICDIGlobalVariable;

public class UV4CDIGlobalVariable extends UV4CDIVariable implements ICDIGlobalVariable 
{
	public UV4CDIGlobalVariable(int id, UV4CDITarget target, String name, int memberCount, int typeSize, int flags)
	{
		super(id, target, name, memberCount, typeSize, flags);
	}
}
