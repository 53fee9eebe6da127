package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import org.eclipse.cdt.debug.core.cdi.model.type.ICDIStructType;

/**
 * This type object represents the following data types:
   typedef struct, 
   union or 
   class
 * A struct type provides access to the fields.
 * union and class types are represented as 
 *     complex data types.
 *
 */
public class UV4StructType extends UV4Type implements ICDIStructType
{
	private int fFlags = 0;
	
	public UV4StructType(UV4CDITarget target, String name, int flags)
	{
		super(target, name);
		fFlags = flags;
	}

	/**
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIStructType#isClass()
	 */	
	@Override
	public boolean isClass()
	{
		// Flag bits 0x20 class, 8 struct and 0x10 union are tested separately, so more than one
		// check can be true.
		if ((fFlags & 0x20) != 0)
			return true;
		return false;
	}
	
	/**
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIStructType#isStruct()
	 */	
	@Override
	public boolean isStruct()
	{
		if ((fFlags & 8) != 0)
			return true;
		return false;
	}
	
	/**
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIStructType#isUnion()
	 */	
	@Override
	public boolean isUnion()
	{
		if ((fFlags & 0x10) != 0)
			return true;
		return false;
	}
	
}
