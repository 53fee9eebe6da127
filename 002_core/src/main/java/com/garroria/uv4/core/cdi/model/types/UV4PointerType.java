/*
 * A pointer type whose component type name is everything before the last '*', so "char **" gives
 * "char *".
 */
package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import org.eclipse.cdt.debug.core.cdi.model.type.ICDIPointerType;

public class UV4PointerType extends UV4DerivedType implements ICDIPointerType
{
	public UV4PointerType(UV4CDITarget target, String name, int flags)
	{
		super(target, name);
		
		// Get base type name without '*'
		String componentType = name;
		int star = name.lastIndexOf('*');
		// With no '*', or a '*' at position 0, the full name is used.
		if (star > 0)
			componentType = name.substring(0, star).trim();

		setComponentType(componentType, flags);
	}
}
