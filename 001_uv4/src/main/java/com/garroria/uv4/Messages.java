/*
 * Holds the localized preference-page and console label strings as public static fields. The
 * static initializer has NLS fill each field from the bundle named by BUNDLE_NAME, matching each
 * field name to a key, so renaming a field requires renaming its key in the bundle.
 */
package com.garroria.uv4;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.garroria.uv4.messages"; //$NON-NLS-1$
	private Messages() {}

	/**
	 * NLS assigns these by reflection when the class is first loaded, so they must stay public,
	 * static and non-final.
	 */
	public static String UV4PreferencePage_Database;
	public static String UV4PreferencePage_Description;
	public static String UV4PreferencePage_PathToUV4;

	public static String UV4ConsoleLabel_Command;
	public static String UV4ConsoleLabel_Output;
	public static String UV4ConsoleLabel_Debug;
	public static String UV4ConsoleLabel_UART1;
	public static String UV4ConsoleLabel_UART2;
	public static String UV4ConsoleLabel_UART3;

	public static String UV4PreferencePage_Show_Serial_when_there_is_program_output;
	public static String UV4PreferencePage_Out_Color;
	public static String UV4PreferencePage_In_Color;
	public static String UV4PreferencePage_Error_Color;
	public static String UV4PreferencePage_Bg_Color;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
