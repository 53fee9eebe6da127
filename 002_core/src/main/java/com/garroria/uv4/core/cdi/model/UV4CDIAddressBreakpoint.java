/*
 * Defines a location breakpoint at a raw address whose hit message reports that address as text
 * taken from its locator.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.UV4Locator;

import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.model.ICDIAddressBreakpoint;

public class UV4CDIAddressBreakpoint extends UV4CDILocationBreakpoint implements ICDIAddressBreakpoint 
{
	public UV4CDIAddressBreakpoint(long id, UV4CDITarget target, UV4Locator locator, ICDICondition condition, int type, boolean enabled, boolean deferred) 
	{
		super(id, target, locator, condition, type, enabled);
	}
	
	/**
	 * The locator is dereferenced without a null check, so an address breakpoint must be built
	 * with one.
	 */
	public String getHitMessage(String message)
	{
		UV4Locator locator = getUV4Locator();
		
		String msg = "Breakpoint hit at address ";
		msg = msg + locator.getAddressAsString();
			
		return msg;
	}
}
