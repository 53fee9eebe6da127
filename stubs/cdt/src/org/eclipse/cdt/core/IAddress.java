/*
 * Stand-in for CDT's org.eclipse.cdt.core.IAddress: only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.core;

import java.math.BigInteger;

public interface IAddress {
	BigInteger getValue();
}
