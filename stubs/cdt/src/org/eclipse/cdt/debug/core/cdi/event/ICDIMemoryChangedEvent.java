/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.event.ICDIMemoryChangedEvent:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.event;

import java.math.BigInteger;

public interface ICDIMemoryChangedEvent extends ICDIChangedEvent {
	BigInteger[] getAddresses();
}
