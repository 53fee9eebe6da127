/*
 * Groups registers under a name for CDI. Registers are appended as they are built, and the
 * descriptor array is created lazily from that list.
 */
package com.garroria.uv4.core.cdi.model;

import java.util.ArrayList;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRegisterDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRegisterGroup;

public class UV4CDIRegisterGroup extends UV4CDIObject implements ICDIRegisterGroup 
{
	private static ICDIRegisterDescriptor[] NO_REGISTERS = new ICDIRegisterDescriptor[0];

	private String fName;
	private ArrayList<UV4CDIRegister> fRegisters = new ArrayList<UV4CDIRegister>();
	private ICDIRegisterDescriptor[] fRegisterArray = NO_REGISTERS;

	public UV4CDIRegisterGroup(UV4CDITarget target, String name) 
	{
		super(target);
		
		fName = name;
	}

	public String getName() 
	{
		return fName;
	}

	public ICDIRegisterDescriptor[] getRegisterDescriptors() throws CDIException 
	{
		if (hasRegisters()) 
		{
			// The array is built on the first call that finds registers and is reused afterwards,
			// even if more registers are added later.
			if (fRegisterArray.length == 0) 
			{
				fRegisterArray = fRegisters.toArray(NO_REGISTERS);
			}
		}
		return fRegisterArray;
	}

	public boolean hasRegisters() throws CDIException 
	{
		if (fRegisters.size() > 0) 
		{
			return true;
		}
		
        return false;
	}

	public void addRegister(UV4CDIRegister reg) 
	{
		fRegisters.add(reg);
    }
}
