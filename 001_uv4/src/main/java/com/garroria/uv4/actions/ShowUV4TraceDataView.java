/*
 * Debug window handler fixed to the TraceDataView name, which maps to index 0.
 */
package com.garroria.uv4.actions;

public class ShowUV4TraceDataView extends ShowUV4DebugWindow {

	@Override
	protected String GetMenuStringID() {
		return "TraceDataView";
	}
}
