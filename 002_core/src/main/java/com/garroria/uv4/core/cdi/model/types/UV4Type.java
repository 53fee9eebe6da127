/*
 * Base of the debugger's type objects, holding the trimmed type name and an optional detail name
 * that takes its place in getDetailTypeName.
 */
package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDIObject;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import org.eclipse.cdt.debug.core.cdi.model.type.ICDIType;

public abstract class UV4Type extends UV4CDIObject implements ICDIType
{
	private String detailName;
	private String typename;
	
	public UV4Type(UV4CDITarget target, String name)
	{
		super(target);
		detailName = null;
		// The name is trimmed once here, so getTypeName returns it without surrounding spaces.
		typename = name.trim();
	}

	@Override
	public String getTypeName()
	{
		return typename;
	}

	public void setDetailTypeName(String name)
	{
		detailName = name;
	}

	/**
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIType#getDetailTypeName
	 */	
	@Override
	public String getDetailTypeName()
	{
		// Until a non-null detail name is set, the type name is returned.
		return (detailName == null) ? getTypeName(): detailName;
		}
}
