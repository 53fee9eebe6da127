/*
 * Stand-in for CDT's org.eclipse.cdt.utils.Addr32: a 32-bit address, as the UV4 plug-ins use it.
 */
package org.eclipse.cdt.utils;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

public class Addr32 implements IAddress {
	public static final Addr32 ZERO = new Addr32(0);

	private final long fAddress;

	/**
	 * With truncate the value keeps its low 32 bits; without it a value outside 0..0xFFFFFFFF is
	 * refused.
	 */
	public Addr32(long value, boolean truncate) {
		if (truncate)
			value &= 0xFFFFFFFFL;
		else if (value < 0 || value > 0xFFFFFFFFL)
			throw new IllegalArgumentException("Not a 32-bit address: " + value);
		fAddress = value;
	}

	public Addr32(long value) {
		this(value, true);
	}

	/**
	 * Parses "0x" hex, "#" hex, leading-zero octal or decimal text.
	 */
	public Addr32(String addr) {
		this(Long.decode(addr.trim()), true);
	}

	public Addr32(String addr, int radix, boolean truncate) {
		this(new BigInteger(addr.trim(), radix).longValue(), truncate);
	}

	@Override
	public BigInteger getValue() {
		return BigInteger.valueOf(fAddress);
	}
}
