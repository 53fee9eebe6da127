/*
 * Stand-in for CDT's org.eclipse.cdt.utils.Addr32Factory: makes Addr32 addresses.
 */
package org.eclipse.cdt.utils;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.core.IAddressFactory;

public class Addr32Factory implements IAddressFactory {
	/**
	 * Text as Addr32(String) reads it; other text throws NumberFormatException.
	 */
	@Override
	public IAddress createAddress(String addr, boolean truncate) {
		return new Addr32(Long.decode(addr.trim()), truncate);
	}

	public IAddress createAddress(BigInteger addr, boolean truncate) {
		return new Addr32(addr.longValue(), truncate);
	}
}
