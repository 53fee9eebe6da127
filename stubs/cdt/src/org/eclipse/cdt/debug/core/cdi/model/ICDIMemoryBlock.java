/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlock:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import java.math.BigInteger;

public interface ICDIMemoryBlock extends ICDIObject {
	BigInteger getStartAddress();
}
