/*
 * Address factory that builds 32-bit addresses from numeric strings. When the text is not a
 * number, it asks an active target to evaluate it as an expression, then falls back to the base
 * factory.
 */
package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.cdt.utils.Addr32Factory;

public class UV4Add32Factory extends Addr32Factory {
	UV4CDITarget fTarget = null;
	public UV4Add32Factory(UV4CDITarget target) {
		fTarget = target;
	}


	@Override
	public IAddress createAddress(String addr, boolean truncate) {
		IAddress address = null;
		try
		{
			// Long.decode accepts decimal, 0x/0X/# hex and leading-zero octal, so "0x100" yields
			// 256 and "010" yields 8.
			long value = Long.decode( addr );
			address = new Addr32( value, truncate );
		}
		catch( NumberFormatException exc )
		{
			address = null;
		}
		
		if ( address != null ) {
			return address;
		}

		// Not a numeric literal: let the active target evaluate it as an expression
		if ( fTarget != null && fTarget.isActive())
		{
			BigInteger res = fTarget.evaluateExpressionToAddress( addr );
			if ( null != res ) {
				return createAddress(res, truncate);
			}
		}
		
		// Reached when the text is not numeric and the target is absent, inactive, or returns
		// null.
		return super.createAddress(addr, truncate);
	}


	public IAddress createAddress(String addr, int radix) {
		return createAddress(addr, radix, true);
	}


	public IAddress createAddress(String addr, int radix, boolean truncate) {
		return new Addr32(addr, radix, truncate);
	}
}
