/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIInstruction:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import java.math.BigInteger;

public interface ICDIInstruction extends ICDIObject {
	BigInteger getAdress();
	String getArgs();
	String getFuntionName();
	String getInstruction();
	long getOffset();
	String getOpcode();
}
