/*
 * Base class giving session-bound objects their UV4Session and shortcuts to its target and event
 * manager.
 */
package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import org.eclipse.cdt.debug.core.cdi.ICDISession;
import org.eclipse.cdt.debug.core.cdi.ICDISessionObject;

@SuppressWarnings("restriction")
public class UV4SessionObject implements ICDISessionObject
{
	private UV4Session fSession;

	public UV4SessionObject(UV4Session session)
	{
		fSession = session;
	}

	@Override
	public ICDISession getSession()
	{
		return fSession;
	}

	public UV4Session getUV4Session()
	{
		return fSession;
	}

	public UV4CDITarget getUV4Target()
	{
		return fSession.getUV4Target();
	}
	
	boolean isTargetActive()
	{
		UV4CDITarget target = getUV4Target();
		// The session drops its target on dispose, so a null target counts as inactive.
		if (target != null) {
			return target.isActive();
		}
		return false;
	}
	
	public UV4EventManager getUV4EventManager()
	{
		return getUV4Session().getUV4EventManager();
	}
}
