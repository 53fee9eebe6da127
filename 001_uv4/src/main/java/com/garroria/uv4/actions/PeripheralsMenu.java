/*
 * Selects dynamic menu type 2 for the shared menu builder, with its own label and menu ID.
 */
package com.garroria.uv4.actions;

public class PeripheralsMenu  extends DynamicViewMenu {
	
	public int getMenuType() {
		return 2;	
	}
	
	public String getMenuLabel() {
		return  "Pe&ripherals";
	}
	
	public String getMenuID() {
		return "com.garroria.uv4.menu.Peripherals"; 
	}
}
