/*
 * Adds a UV4Locator to the breakpoint base and installs an execution breakpoint at the locator's
 * address through the UVSC wrapper. The ignore count from the condition is turned into the hit
 * count the wrapper expects.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.UV4Locator;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.ICDILocator;
import org.eclipse.cdt.debug.core.cdi.model.ICDILocationBreakpoint;

public abstract class UV4CDILocationBreakpoint extends UV4CDIBreakpoint implements ICDILocationBreakpoint 
{
	private UV4Locator fLocator = null;
	
	public UV4CDILocationBreakpoint(long id, UV4CDITarget target, UV4Locator locator, ICDICondition condition, int type, boolean enabled) 
	{
		super(id, target, condition, type, enabled);
		
		fLocator = locator;
	}

	public ICDILocator getLocator() 
	{
		return fLocator;
	}

	public UV4Locator getUV4Locator() 
	{
		return fLocator;
	}

	/**
	 * Returns null when no locator was supplied.
	 */
	public BigInteger getAddress() 
	{
		if (fLocator != null)
		{
			return fLocator.getAddress();
		}

		return null;
	}
		
	public long install() throws CDIException
	{
		// The id is cleared first so an inactive target leaves the breakpoint uninstalled, and a
		// return of 0 signals that nothing was created.
		fID = 0;
		
		UV4CDITarget target = getUV4Target();
		if (target.isActive())
		{
			UVSCWrapper wrapper = target.getUVSCWrapper();
			
			UV4Locator locator = getUV4Locator();
			String address = locator.getAddressAsString();
			
			int ignoreCount = 0;
			if (getCondition() != null)
			{
				ignoreCount = getCondition().getIgnoreCount();
			}
			
			// The wrapper takes a hit count, so an ignore count of 2 becomes 3; changedInUV
			// subtracts the 1 again when the debugger reports back.
			fID = wrapper.CreateExecBreakpoint(address, ignoreCount + 1, isEnabled());
		}
		
		return fID;
	}
}
