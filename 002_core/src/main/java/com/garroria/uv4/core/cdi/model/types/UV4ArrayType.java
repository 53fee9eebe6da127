package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.uvsc.wrapper.UV4_VAR_Flags;

import org.eclipse.cdt.debug.core.cdi.model.type.ICDIArrayType;

public class UV4ArrayType extends UV4DerivedType implements ICDIArrayType
{
	int fDimension = 0;
	public UV4ArrayType(UV4CDITarget target, String name, int flags)
	{
		super(target, name);

		
		// example: "struct rtx_cond_wait [32ul];
		// example: "struct rtx_cond_wait *[32ul];
		String componentType = getTypeName();
		// Uses the first brackets, so "int [2][3]" gives dimension 2 and component type "int [3]".
		int lbracket = componentType.indexOf('[');
		int rbracket = componentType.indexOf(']', lbracket);
		if (lbracket != -1 && rbracket != -1 && rbracket > lbracket)
		{
			// Get dimension
			try {
				String dim = componentType.substring(lbracket+1, rbracket).trim();
				// An unsigned or long suffix, as in "32ul", is dropped; any other text leaves the
				// dimension at 0.
				fDimension = Integer.parseInt(dim.replaceAll("[uUlL]+$", ""));
				} catch(NumberFormatException e) { }

			// Get base type 
			componentType = (componentType.substring(0, lbracket) + componentType.substring(rbracket+1)).trim();
		}
		// When we add 'array[5]', we want to add the members, not the array!
		flags = flags & ~UV4_VAR_Flags.UV4_VAR_FLAG_Array;
		setComponentType(componentType, flags);
	}

	/**
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIArrayType#getDimension()
	 */
	public int getDimension()
	{
		return fDimension;
	}

}
