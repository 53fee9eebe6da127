/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.ICDIAddressLocation:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi;

import java.math.BigInteger;

public interface ICDIAddressLocation extends ICDILocation {
	BigInteger getAddress();
}
