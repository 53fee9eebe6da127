/*
 * Ties one launch session to the plug-in: it keeps the launch and its configuration, registers
 * itself as the plug-in's GUI proxy, and turns target lifecycle calls into session events for
 * listeners through UV4PlugIn.fireSessionEvent. The expected order is constructor, targetCreated,
 * then connected/started/stopped calls, and finally targetTerminated, which unregisters the proxy
 * and drops every reference. The console-opening methods post their work to the UI thread.
 * Listener registration is delegated to the plug-in and does nothing once the plug-in has stopped.
 */
package com.garroria.uv4;

import com.garroria.uv4.core.IUV4SessionListener;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.core.IUV4guiProxy;
import com.garroria.uv4.views.UV4CommandConsole;
import com.garroria.uv4.views.UV4OutputConsole;
import com.garroria.uv4.views.UV4SerialConsole;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Display;

public class UV4guiProxy implements IUV4guiProxy {
	private IUV4Target fTarget = null;
	private ILaunchConfiguration fLaunchConfiguration = null ;
	private ILaunch fLaunch = null ;

	public UV4guiProxy(ILaunchConfiguration configuration, ILaunch launch) {
		fLaunchConfiguration = configuration ;
		fLaunch = launch ;
		// Registering in the constructor fires SESSION_STARTED before fTarget is set.
		UV4PlugIn.getDefault().setGUIProxy(this);
	}

	@Override
	public IUV4Target getTarget() {
		return fTarget ;
	}

	public ILaunchConfiguration getLaunchConfiguration() {
		return fLaunchConfiguration;
	}

	public void addSessionListener( IUV4SessionListener listener) {
		if (UV4PlugIn.getDefault() != null)
			UV4PlugIn.getDefault().addSessionListener(listener);
	} ;

	public void removeSessionListener(IUV4SessionListener listener) {
		if (UV4PlugIn.getDefault() != null)
			UV4PlugIn.getDefault().removeSessionListener(listener);
	} ;

	public ILaunch getLaunch() {
		return fLaunch;
	}

	/**
	 * this proxy object is created when the IUV4Target has been created.
	 * we just set on the back reference.
	 */
	public void targetCreated(final IUV4Target target) {
		// Sets the back reference on the target, then fires SESSION_STARTED again, now that the
		// session has its target; TARGET_STARTED waits for targetStarted.
		fTarget = target ;
		// Gives the target the proxy it reports back to, so its later lifecycle calls reach this
		// object.
		target.setConsoleProxy(this);
		UV4PlugIn.fireSessionEvent(IUV4SessionListener.SESSION_STARTED);
	}
	/**
	 * target has been terminated. Get rid of references.
	 */
	public void targetTerminated() {
		// setGUIProxy(null) fires SESSION_COMPLETED first; by then getGUIProxy already returns
		// null, so listeners find no target.
		if (UV4PlugIn.getDefault() != null)
			UV4PlugIn.getDefault().setGUIProxy(null);
		fTarget = null ;
		fLaunchConfiguration = null ;
		fLaunch = null ;
		// Fired after the references are cleared, so getTarget returns null for listeners handling
		// TARGET_TERMINATED.
		UV4PlugIn.fireSessionEvent(IUV4SessionListener.TARGET_TERMINATED);
	}
	public void fireUV4SessionEvent ( final int event) {
		if (UV4PlugIn.getDefault() != null)
			UV4PlugIn.fireSessionEvent( event ) ;
	}

	public void targetConnected() {
		UV4PlugIn.fireSessionEvent(IUV4SessionListener.TARGET_CONNECTED);
	}

	public void targetStarted() {
		UV4PlugIn.fireSessionEvent(IUV4SessionListener.TARGET_STARTED);
	}

	public void targetStopped() {
		UV4PlugIn.fireSessionEvent(IUV4SessionListener.TARGET_STOPPED);
	}

	public void openConsole( int nChannel ) {
		final int nChannelToOpen = nChannel ;
		// asyncExec lets callers on non-UI threads request a console; the console opens later on
		// the UI thread. The channel is copied to a final local so the runnable can capture it.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				UV4SerialConsole.openSerialConsole( nChannelToOpen) ;
			}
		});
	}

	public void openOutputConsole() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				UV4OutputConsole.openConsole( Messages.UV4ConsoleLabel_Output) ;
			}
		});
	}
	public void openCommandConsole() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				UV4CommandConsole.openConsole( Messages.UV4ConsoleLabel_Command ) ;
			}
		});
	}

	/**
	 * Example: prefix "Output", configuration "Board" of type "µVision" gives "Output: Board
	 * [µVision] " with a trailing space. If the type lookup throws, the brackets are omitted,
	 * giving "Output: Board". With no configuration the prefix is returned unchanged.
	 */
	public String computeConsoleName(String prefix) {
		String label = prefix;
		ILaunchConfiguration configuration = fLaunchConfiguration ;
		if (configuration != null) {
			String type= null;
			try {
				type = configuration.getType().getName();
			} catch (CoreException e) {
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append(configuration.getName());
			if (type != null) {
				buffer.append(" ["); //$NON-NLS-1$
				buffer.append(type);
				buffer.append("] "); //$NON-NLS-1$
			}
			label += ": " + buffer.toString(); //$NON-NLS-1$
		}
		return label ;
	}

	/**
	 * Returns false whenever no target has been created yet or after termination.
	 */
	public boolean isFlashing() {
		if (fTarget != null)
			return fTarget.isFlashing() ;
		return false ;
	}

}
