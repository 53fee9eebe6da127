/*
 * Base for types that wrap another type, such as pointer, reference and array types, whose
 * constructors pass a component type name and flags to setComponentType, which looks the type up
 * through the session's variable manager.
 */
package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.UV4Session;
import com.garroria.uv4.core.cdi.UV4VariableManager;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import org.eclipse.cdt.debug.core.cdi.model.type.ICDIDerivedType;
import org.eclipse.cdt.debug.core.cdi.model.type.ICDIType;

public abstract class UV4DerivedType extends UV4Type implements ICDIDerivedType
{
	ICDIType fDerivedType;
	
	public UV4DerivedType(UV4CDITarget target, String name)
	{
		super(target, name);
	}

	public void setComponentType(ICDIType dtype)
	{
		fDerivedType = dtype;
	}

	public void setComponentType(String name, int flags)
	{
		UV4CDITarget target = getUV4Target();
		UV4Session session = target.getUV4Session();
		UV4VariableManager varMgr = session.getUV4VariableManager();
		fDerivedType = varMgr.getType(target, name, flags);

		// Generic implementation
		if (fDerivedType == null)
			fDerivedType = new UV4GenericType(target, name);
	}
 
	/**
	 *  Returns the type being wrapped.
	 */
	@Override
	public ICDIType getComponentType()
	{
		return fDerivedType;
	}
}
