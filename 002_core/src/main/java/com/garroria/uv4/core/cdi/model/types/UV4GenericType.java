/*
 * A plain named type that adds nothing beyond its name and target.
 */
package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;

public class UV4GenericType extends UV4Type
{
	public UV4GenericType(UV4CDITarget target,  String name)
	{
		super(target, name);
	}
}
