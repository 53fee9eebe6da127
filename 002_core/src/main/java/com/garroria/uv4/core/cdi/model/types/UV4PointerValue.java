/*
 * A pointer value whose address is parsed from the displayed value string by
 * UV4IntegralValue.bigIntegerValue.
 */
package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDIValue;
import com.garroria.uv4.core.cdi.model.UV4CDIVariable;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.type.ICDIPointerValue;

/*******************************************************************************
 * CDI Pointer Value object
 ******************************************************************************/
public class UV4PointerValue extends UV4CDIValue implements ICDIPointerValue
{

	/**
	 * Creates a new UV4PointerValue
	 * 
	 *
	 */
	public UV4PointerValue(UV4CDIVariable var, UV4Type type, String value)
	{
		super(var, type, value);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIPointerValue#pointerValue()
	 */
	@Override
	public BigInteger pointerValue() throws CDIException
	{
		// Only the text before the first space is parsed, so "0x20000010 buf" gives 0x20000010;
		// text that can't be parsed makes this return null.
		return UV4IntegralValue.bigIntegerValue(getValueString());
	}
}
