/*
 * A reference type whose component type name is everything before the last '&', so "int &" gives
 * "int"; with no '&', or one at position 0, the whole name is kept.
 */
package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import org.eclipse.cdt.debug.core.cdi.model.type.ICDIReferenceType;

public class UV4ReferenceType extends UV4DerivedType implements ICDIReferenceType
{
	public UV4ReferenceType(UV4CDITarget target, String name, int flags)
	{
		super(target, name);
		
		// Get base type name without '&'
		String componentType = name;
		int ampersand = name.lastIndexOf('&');
		if (ampersand > 0)
			componentType = name.substring(0, ampersand).trim();

		setComponentType(componentType, flags);
	}
}
