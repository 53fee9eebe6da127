/*
 * Defines a location breakpoint set on a source line, whose hit message names the file and line
 * from its locator.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.UV4Locator;

import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.model.ICDILineBreakpoint;

public class UV4CDILineBreakpoint extends UV4CDILocationBreakpoint implements ICDILineBreakpoint 
{
	public UV4CDILineBreakpoint(long id, UV4CDITarget target, UV4Locator locator, ICDICondition condition, int type, boolean enabled) 
	{
		super(id, target, locator, condition, type, enabled);
	}
	
	/**
	 * Builds text such as "Breakpoint hit at main.c:42"; the message argument is not used and the
	 * locator must be non-null.
	 */
	public String getHitMessage(String message)
	{
		UV4Locator locator = getUV4Locator();
		
		String msg = "Breakpoint hit at ";
		msg = msg + locator.getFile() + ":" + locator.getLineNumber();
			
		return msg;
	}
}
