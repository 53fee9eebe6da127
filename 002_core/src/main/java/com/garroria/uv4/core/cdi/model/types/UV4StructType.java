package com.garroria.uv4.core.cdi.model.types;

import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.uvsc.wrapper.UV4_VAR_Flags;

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
		// The class, struct and union flag bits are tested separately, so more than one
		// check can be true.
		if ((fFlags & UV4_VAR_Flags.UV4_VAR_FLAG_Class) != 0)
			return true;
		return false;
	}
	
	/**
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIStructType#isStruct()
	 */	
	@Override
	public boolean isStruct()
	{
		if ((fFlags & UV4_VAR_Flags.UV4_VAR_FLAG_Struct) != 0)
			return true;
		return false;
	}
	
	/**
	 * @see org.eclipse.cdt.debug.core.cdi.model.type.ICDIStructType#isUnion()
	 */	
	@Override
	public boolean isUnion()
	{
		if ((fFlags & UV4_VAR_Flags.UV4_VAR_FLAG_Union) != 0)
			return true;
		return false;
	}
	
}
