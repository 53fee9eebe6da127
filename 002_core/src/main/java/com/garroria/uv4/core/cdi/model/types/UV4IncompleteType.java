/*
 * A type that holds only its name and target, with no behavior added to UV4Type.
 */
package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;

public class UV4IncompleteType extends UV4Type
{
	/**
	 * Creates a new UV4IncompleteType
	 * 
	 *
	 */
	public UV4IncompleteType(UV4CDITarget target, String name)
	{
		super(target, name);
	}
}
