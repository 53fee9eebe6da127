/*
 * Reports that the session is to be terminated when the program exits, for every session.
 */
package com.garroria.uv4.core.cdi;

import org.eclipse.cdt.debug.core.cdi.ICDISessionConfiguration;

@SuppressWarnings("restriction")
public class UV4SessionConfiguration extends UV4SessionObject implements ICDISessionConfiguration
{
	public UV4SessionConfiguration(UV4Session session)
	{
		super(session);
	}

	@Override
	public boolean terminateSessionOnExit()
	{
		return true;
	}

}
