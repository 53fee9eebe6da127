/*
 * Provides the shared state and target calls for UV4 breakpoints: enabled flag, type bits,
 * condition, and the id the UVSC wrapper returns. A non-zero fID means installed. remove and
 * change reach the wrapper only while the target is active. Condition and enable changes go
 * through the session's breakpoint manager. changedInUV copies state reported from the debugger
 * back into this object.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.UV4Condition;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;

public abstract class UV4CDIBreakpoint extends UV4CDIObject implements IUV4Breakpoint 
{
	protected boolean fEnabled = true;
	protected int fType = 0;
	/**
	 * Zero means not installed: install sets it, and remove resets it to zero.
	 */
	protected long fID = 0;
	
	private ICDICondition fCondition = null;
	private boolean fRegistered = false;
	private boolean fInstalling = false;
	
	public UV4CDIBreakpoint(long id, UV4CDITarget target, ICDICondition condition, int type, boolean enabled) 
	{
		super(target);
		
		fCondition = condition;
		fType = type;
		fID = id;
		fEnabled = enabled;
	}
	
	public long getID() 
	{
		return fID;
	}

	public boolean isInstalled()
	{
		if (fID != 0)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isInstalling()
	{
		return fInstalling;
	}
	
	public void setInstalling(boolean installing)
	{
		fInstalling = installing;
	}
	
	public boolean isRegistered()
	{
		return fRegistered;
	}
	
	public void setRegistered(boolean registered)
	{
		fRegistered = registered;
	}
	
	public int getType() 
	{
		return fType;
	}

	public ICDICondition getCondition() throws CDIException 
	{
		return fCondition;
	}

	public boolean isEnabled() throws CDIException 
	{
		return fEnabled;
	}

	public boolean isHardware() 
	{
		// TEMPORARY is masked off first, so HARDWARE alone and HARDWARE|TEMPORARY both count as
		// hardware.
		if ((fType & ~TEMPORARY) == HARDWARE)
		{
			return true;
		}
		
		return false;
	}

	public boolean isTemporary() 
	{
		if ((fType & TEMPORARY) != 0)
		{
			return true;
		}
		
		return false;
	}

	public void setCondition(ICDICondition condition) throws CDIException 
	{
		// a missing condition counts as an ignore count of zero
		int oldIgnoreCount = (fCondition != null) ? fCondition.getIgnoreCount() : 0;
		// The new condition must be non-null. Only a change in ignore count triggers a reinstall,
		// so moving from no condition to a count of 0 changes nothing on the target.
		boolean reinstall = (condition.getIgnoreCount() != oldIgnoreCount);
		fCondition = condition;
	
		UV4CDITarget target = getUV4Target();
		
		// Reinstalling applies only to a breakpoint that already has an id on an active target;
		// otherwise the new condition waits for the next install.
		if (reinstall && isInstalled() && (target != null && target.isActive()))
		{
			target.getUV4Session().getUV4BreakpointManager().reinstallBreakpoint(this);
		}
	}

	public void setEnabled(boolean enabled) throws CDIException 
	{
		// Enable changes are dropped entirely until the breakpoint is registered, so fEnabled
		// keeps its old value.
		if (!fRegistered)
		{
			return;
		}
		
		if (fEnabled != enabled)
		{
			fEnabled = enabled;
	
			UV4CDITarget target = getUV4Target();
			if (target != null && target.isActive())
			{
				target.getUV4Session().getUV4BreakpointManager().changeBreakpoint(this);
			}
		}
	}

	public void remove() throws CDIException 
	{
		if (fID != 0)
		{
			UV4CDITarget target = getUV4Target();
			if (target.isActive())
			{
				UVSCWrapper wrapper = target.getUVSCWrapper();
				wrapper.DeleteBreakpoint(fID);
			}
		}
		
		// The id is cleared even when the target is inactive, so the breakpoint always reads as
		// uninstalled after remove.
		fID = 0;
	}

	public void change() throws CDIException 
	{
		if (fID != 0)
		{
			UV4CDITarget target = getUV4Target();
			if (target.isActive())
			{
				UVSCWrapper wrapper = target.getUVSCWrapper();
				wrapper.EnableBreakpoint(fID, fEnabled);
			}
		}
	}
	
	public void changedInUV(boolean enabled, int count)
	{
		// Turns a hit count into an ignore count, the reverse of install's ignoreCount + 1; for
		// example, a count of 3 from the debugger becomes ignore count 2, while 0 stays 0.
		if (count > 0)
		{
			count--;
		}
		
		if (fCondition == null)
		{
			fCondition = new UV4Condition(count, null, null);
		}
		
		// The cast requires any existing condition to be a UV4Condition; a different ICDICondition
		// implementation would throw ClassCastException.
		UV4Condition condition = (UV4Condition) fCondition;
		condition.setIgnoreCount(count);
		
		fEnabled = enabled;
	}
}
