/*
 * Serves as the base of every CDI model object here, holding the owning UV4CDITarget and returning
 * it both as an ICDITarget and in its UV4 type.
 */
package com.garroria.uv4.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.model.ICDIObject;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;

public class UV4CDIObject implements ICDIObject
{
	private UV4CDITarget fTarget;
	
	public UV4CDIObject(UV4CDITarget target)
	{
		fTarget = target; 
	}
	
	@Override
	public ICDITarget getTarget() 
	{
		return fTarget;
	}

	public UV4CDITarget getUV4Target() 
	{
		return fTarget;
	}
}
