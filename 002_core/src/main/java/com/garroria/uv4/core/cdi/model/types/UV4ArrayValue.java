/*
 * An array value whose getVariables(index, length) returns a slice of the children supplied by the
 * base value's getVariables().
 */
package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDIValue;
import com.garroria.uv4.core.cdi.model.UV4CDIVariable;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIVariable;
import org.eclipse.cdt.debug.core.cdi.model.type.ICDIArrayValue;

/*******************************************************************************
 * CDI Array Value object
 ******************************************************************************/
public class UV4ArrayValue extends UV4CDIValue implements ICDIArrayValue
{

	/**
	 * Creates a new UV4ArrayValue
	 * 
	 *
	 */
	public UV4ArrayValue(UV4CDIVariable var, UV4Type type, String value)
	{
		super(var, type, value);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIArrayValue#getVariables(int, int)
	 */
	@Override
	public ICDIVariable[] getVariables(int index, int length) throws CDIException
	{
		ICDIVariable [] variables = getVariables();
		ICDIVariable [] vars;
		// An index outside the children yields NO_CHILDREN, and a length that runs past the end is
		// clipped, so index 3 with length 10 over 5 children returns children 3 and 4.
		if (index >= 0 && index < variables.length)
		{
			if (length > variables.length - index)
			length = variables.length - index;
			// A request that covers every child returns the same array rather than a copy.
			if (index == 0 && length == variables.length)
				return variables; 
			vars = new ICDIVariable[length];
			int i = index;
			for (int j = 0; j < length; j++)
				vars[j] = variables[i++];
			return vars;	
		}
		return UV4CDIVariable.NO_CHILDREN;
	}
}
