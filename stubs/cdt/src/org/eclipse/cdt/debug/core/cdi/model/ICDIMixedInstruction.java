/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIMixedInstruction:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

public interface ICDIMixedInstruction extends ICDIObject {
	String getFileName();
	ICDIInstruction[] getInstructions();
	int getLineNumber();
}
