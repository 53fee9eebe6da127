package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDIValue;
import com.garroria.uv4.core.cdi.model.UV4CDIVariable;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.type.ICDIIntegralValue;

/*******************************************************************************
 * CDI Integral Value object
 ******************************************************************************/
public class UV4IntegralValue extends UV4CDIValue implements ICDIIntegralValue
{

	/**
	 * Creates a new UV4IntegralValue
	 * 
	 *
	 */
	public UV4IntegralValue(UV4CDIVariable var, UV4Type type, String value)
	{
		super(var, type, value);
	}

	/**
	 * Convert string to BigInteger
	 */
	public static BigInteger bigIntegerValue(String valueString)
	{
		BigInteger value = BigInteger.ZERO;
		// Throws NullPointerException on a null string.
		String s = valueString.trim();
		
		// Only the first token is parsed, so "0x20 ' '" becomes "0x20".
		int space = s.indexOf(' ');
		if (space > 0)
			s = s.substring(0, space);

		// Convert to long and BigInteger
		try {
			// Long.decode accepts decimal, 0x/# hex and leading-0 octal, so "0x1F" gives 31.
			// Values above the long range, such as 64-bit pointers, are read as unsigned decimal
			// or 0x hex; anything else, unsigned suffixes among it, returns null, not zero.
			long number = Long.decode(s);
			value = BigInteger.valueOf(number);
			} 
		catch (NumberFormatException e) 
		{
			try {
				value = s.matches("0[xX][0-9a-fA-F]+") ? new BigInteger(s.substring(2), 16) : new BigInteger(s);
			} catch (NumberFormatException e2) {
				return null;
			}
			}

		return value;
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIIntegralValue
	 */	
	@Override
	public BigInteger bigIntegerValue() throws CDIException
	{
		return bigIntegerValue(getValueString());
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIIntegralValue
	 */	
	@Override
	public int byteValue() throws CDIException
	{
		// Fixed-width accessors always return 0; use bigIntegerValue for the value.
		return 0;
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIIntegralValue
	 */	
	@Override
	public int intValue() throws CDIException
	{
		return 0;
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIIntegralValue
	 */	
	@Override
	public long longValue() throws CDIException
	{
		return 0;
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIIntegralValue
	 */	
	@Override
	public short shortValue() throws CDIException
	{
		return 0;
	}
}
