/*
 * A command handler that opens a UV4 debug window by executing an entry of menu type 0 on the
 * target. The window name comes from GetMenuStringID, which subclasses override with a fixed name,
 * or else from the command's WINDOW_ID parameter. GetMenuID turns that name into an entry index.
 */
package com.garroria.uv4.actions;

import com.garroria.uv4.UV4PlugIn;
import com.garroria.uv4.core.IUV4Target;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;

public class ShowUV4DebugWindow implements IHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		int	nID = GetMenuID(event);
		
		if (nID >= 0) {
		
			UVSCWrapper uvscWrapper;
			IUV4Target target;
		
			target = UV4PlugIn.getUV4Target();
			uvscWrapper = target.getUVSCWrapper();
			uvscWrapper.ExecMenu(0, nID);
		}
		
		return null;
	}

	@Override
	public void dispose() {
	}

	protected String GetMenuStringID() {
		return null;
	}
	
	/**
	 * Names are matched case-sensitively to indexes 0 through 9, so CodeCoverage gives 4. A
	 * missing or unknown name gives -1, and execute then does nothing.
	 */
	private int GetMenuID(ExecutionEvent event) {
		
		int	nID = -1;
		String viewID = GetMenuStringID();
		
		if (viewID == null && event != null) {
			viewID = event.getParameter("com.garroria.uv4.commands.ShowUV4DebugWindow.WINDOW_ID");
		}
		
		if (viewID == null) {
			nID = -1;
		} else if (viewID.equals("TraceDataView")) {
			nID = 0;
		} else if (viewID.equals("InstrTraceView")) {
			nID = 1;
		} else if (viewID.equals("LogicAnalyzer")) {
			nID = 2;
		} else if (viewID.equals("PerformanceAnalyzer")) {
			nID = 3;
		} else if (viewID.equals("CodeCoverage")) {
			nID = 4;
		} else if (viewID.equals("UART1")) {
			nID = 5;
		} else if (viewID.equals("UART2")) {
			nID = 6;
		} else if (viewID.equals("UART3")) {
			nID = 7;
		} else if (viewID.equals("DebugPrintf")) {
			nID = 8;
		} else if (viewID.equals("SymbolWindow")) {
			nID = 9;
		}
		
		return nID;
	}
	
	@Override
	public boolean isEnabled() {
		
		IUV4Target target;
		boolean enabled;
		
		target = UV4PlugIn.getUV4Target();
		if (target != null && target.isActive()) {
			enabled = true;
			UVSCWrapper uvscWrapper;
			uvscWrapper = target.getUVSCWrapper();
			
			// No event is available here, so only a subclass's fixed name counts; without one, the
			// handler is enabled whenever the target is active.
			int	nID = GetMenuID(null);
			if (nID >= 0) {
				enabled = uvscWrapper.IsMenuEnabled(0, nID);
			}
			return enabled;
		} else {
			return false;
		}
	} 
	
	@Override
	public boolean isHandled() {
		// Handled only while enabled.
		return isEnabled();
	}

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
	}
}
