package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;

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
		// Uses the last brackets, so "int [2][3]" gives dimension 3 and component type "int [2]".
		int lbracket = componentType.lastIndexOf('[');
		int rbracket = componentType.lastIndexOf(']');
		if (lbracket != -1 && rbracket != -1 && rbracket > lbracket)
		{
			// Get dimension
			try {
				String dim = componentType.substring(lbracket+1, rbracket).trim();
				// A dimension that is not a plain int, such as "32ul", leaves the dimension at 0.
				fDimension = Integer.parseInt(dim);
				} catch(NumberFormatException e) { }

			// Get base type 
			componentType = componentType.substring(0, lbracket).trim();
		}
		// When we add 'array[5]', we want to add the members, not the array!
		flags = flags & ~0x40;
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
