/*
 * Stand-in for CDT's org.eclipse.cdt.core.IAddressFactory: only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.core;

public interface IAddressFactory {
	IAddress createAddress(String addr, boolean truncate);
}
