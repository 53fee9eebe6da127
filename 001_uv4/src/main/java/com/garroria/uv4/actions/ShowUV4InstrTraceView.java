/*
 * Debug window handler fixed to the InstrTraceView name, which maps to index 1.
 */
package com.garroria.uv4.actions;

public class ShowUV4InstrTraceView extends ShowUV4DebugWindow {

	@Override
	protected String GetMenuStringID() {
		return "InstrTraceView";
	}
}
