/*
 * Holds a breakpoint condition made of an ignore count, an expression and thread ids, with nulls
 * replaced by empty values. Only the ignore count can change after construction.
 */
package com.garroria.uv4.core.cdi;

import org.eclipse.cdt.debug.core.cdi.ICDICondition;

public class UV4Condition implements ICDICondition
{
	private static final String[] NO_THREAD_IDS = new String[0];
	private int fIgnoreCount = 0;
	private String fExpression;
	private String[] fTids;

	public UV4Condition(int ignore, String exp, String[] ids)
	{
		fIgnoreCount = ignore;
		// Null inputs become an empty string and a shared empty array, so equals and callers never
		// meet null here.
		fExpression = exp == null ? new String() : exp;
		fTids = ids == null ? NO_THREAD_IDS : ids;
	}

	public boolean equals(ICDICondition obj)
	{
		if (!(obj instanceof UV4Condition))
			return false;
		UV4Condition cond = (UV4Condition)obj;
		if (cond.getIgnoreCount() != getIgnoreCount())
			return false;
		if (cond.getExpression().compareTo(getExpression()) != 0)
			return false;
		// Thread ids must match in count and then position by position, so the same ids in a
		// different order compare unequal.
		if (cond.getThreadIds().length != getThreadIds().length)
			return false;
		for (int i = 0; i < cond.getThreadIds().length; i++)
		{
			if (cond.getThreadIds()[i].compareTo(getThreadIds()[i]) != 0)
				return false;
		}
		return true;
	}

	public String getExpression()
	{
		return fExpression;
	}

	public int getIgnoreCount()
	{
		return fIgnoreCount;
	}

	public String[] getThreadIds()
	{
		return fTids;
	}

	public void setIgnoreCount(int count)
	{
		fIgnoreCount = count;
	}

}
