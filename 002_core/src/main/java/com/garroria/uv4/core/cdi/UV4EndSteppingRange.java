/*
 * Session-bound marker for the end of a stepping range, adding nothing beyond UV4SessionObject.
 */
package com.garroria.uv4.core.cdi;

import org.eclipse.cdt.debug.core.cdi.ICDIEndSteppingRange;

@SuppressWarnings("restriction")
public class UV4EndSteppingRange extends UV4SessionObject implements ICDIEndSteppingRange
{

	public UV4EndSteppingRange(UV4Session session)
	{
		super(session);
	}

}
