/*
 * Models a register as a variable that belongs either to a register group or to a parent register.
 * Child registers, such as flag bits, are kept in the inherited fVars list, and fMemberCount is
 * kept equal to its size. Values are written to the target by id and name only when editable and
 * the target is active. Group membership is resolved through the parent chain.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.model.types.UV4GenericType;
import com.garroria.uv4.uvsc.wrapper.UV4_VAR_Flags;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIRegister;
import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;

public class UV4CDIRegister extends UV4CDIVariable implements ICDIRegister 
{	
	UV4CDIRegisterGroup fGroup = null;
	UV4CDIRegister fParent = null;

	/**
	 * Adds itself to the group and builds a value typed "register" from the initial text.
	 */
	public UV4CDIRegister(int id, UV4CDIRegisterGroup group, String name, String val, boolean editable) 
	{
		this(id, group.getUV4Target(), name, val, editable);
		
		fGroup = group;
		group.addRegister(this);

		UV4GenericType type = new UV4GenericType(getUV4Target(), "register");
		new UV4CDIValue(this, type, val);
	}

	/**
	 * Adds itself as a child of the parent register and uses the type name "register flag" for its
	 * value.
	 */
	public UV4CDIRegister(int id, UV4CDIRegister parent, String name, String val, boolean editable) 
	{
		this(id, parent.getUV4Target(), name, val, editable);
		
		fParent = parent;
		parent.addRegister(this);

		UV4GenericType type = new UV4GenericType(getUV4Target(), "register flag");
		new UV4CDIValue(this, type, val);
	}

	private UV4CDIRegister(int id, UV4CDITarget target, String name, String val, boolean editable) 
	{
		// Every register starts with no members, a type size of 4 and no flags; children raise
		// fMemberCount later through addRegister.
		super(id, target, name, 0, 4, 0);

		setEditable(editable);
		if (editable)
		{
			// UV4_VAR_FLAG_Editable in fFlags marks the register as editable.
			fFlags |= UV4_VAR_Flags.UV4_VAR_FLAG_Editable;
		}
	}
	
	public UV4CDIRegister getParentUV4Register()
	{
		return fParent;
	}

	public UV4CDIRegisterGroup getUV4Group() 
	{
		// Child registers have no group of their own, so the lookup climbs parents until one has a
		// group.
		if (fGroup == null && fParent != null)
		{
			return fParent.getUV4Group();
		}
		
		return fGroup;
	}

	private void addRegister(UV4CDIRegister reg) 
	{
		fVars.add(reg);
		// Keeps the member count equal to the number of children after each add.
		fMemberCount = fVars.size();
	}

	/**
	 * Registers are equal when their ids match, whatever their names or values.
	 */
	public boolean equals(ICDIRegister reg) 
	{
		if (reg instanceof UV4CDIRegister) 
		{
			UV4CDIRegister v = (UV4CDIRegister) reg;
			
			if (v.getID() == getID())
			{
				return true;
			}
				
			return false;
		}
		else 
		{
			return false;
		}
	}

	public boolean updateValue(String value) 
	{
		if (fValue.updateValue(value)) 
		{
	        return true;
        }

		return false;
	}

	public void setValue(String val) throws CDIException 
	{
		String oldValue = fValue.getValueString();

		// The write is skipped for non-editable registers, empty text, or text equal to the
		// current value; fValue itself is not changed here.
		if( isEditable() && !val.isEmpty() && !val.equals(oldValue)) 
		{
			UV4CDITarget target = getUV4Target();
			// An inactive target silently drops the write.
			if (!target.isActive())
			{
				return;
			}

			target.setRegisterValue(getID(), getName(), val);
		}
	}

	public void updateVariables() throws CDIException 
	{
		if (fVars.size() > 0) 
		{
			// The child array is rebuilt only when children exist, but the register is marked
			// valid either way.
			fVarArray = fVars.toArray(NO_CHILDREN);
		}
		setValid();
	}

	public ICDIValue getValue(ICDIStackFrame context) throws CDIException 
	{
		return getValue();
	}

	public String getQualifiedName() throws CDIException 
	{
		return fName;
	}
}
