package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.UV4VariableManager;
import com.garroria.uv4.uvsc.wrapper.UV4_LIMITS;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.util.Vector;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;
import org.eclipse.cdt.debug.core.cdi.model.ICDIVariable;
import org.eclipse.cdt.debug.core.cdi.model.ICDIVariableDescriptor;
import org.eclipse.cdt.debug.core.cdi.model.type.ICDIType;

/*******************************************************************************
 * CDI Variable object
 ******************************************************************************/
public class UV4CDIVariable extends UV4CDIObject implements ICDIVariable
{
	/**
	 * Shared empty array returned whenever a variable has no children; callers must not write into
	 * it.
	 */
	public static final ICDIVariable []NO_CHILDREN = new ICDIVariable[0];

	/**
	 * The variable ID
	 */
	protected int fID = 0;
	
	/**
	 * The name of this variable.
	 */
	protected String fName;

	/**
	 * Only consulted by setValue(String); nothing writes to the target while this is false.
	 */
	protected boolean fEditable;
	
	/**
	 * The variables member count
	 */
	protected int fMemberCount = 0;

	/**
	 * The variables typesize
	 */
	private int fTypeSize = 0;

	/**
	 * The flags of this variable
	 */
	protected int fFlags = 0;

	/**
	 * Stays null until setQualifiedName is called.
	 */
	private String fQualifiedName;


	/**
	 * The stackframe of this variable
	 */
	private UV4CDIStackFrame fStackFrame = null;

	/**
	 * The value of this variable.
	 */
	protected UV4CDIValue fValue = null;

	/**
	 * A vector of this variables children.
	 */
	protected Vector<UV4CDIVariable> fVars = new Vector<UV4CDIVariable>();
	
	/**
	 * The values of fVar as an array.
	 */
	protected ICDIVariable []fVarArray = NO_CHILDREN;
	
	/**
	 * Set by setValid after a child enumeration completes and cleared by invalidate, which makes
	 * getVariables enumerate again.
	 */
	private boolean fValid = false;
	/**
	 * Set after the first successful getVariables, so later calls reuse the cached children until
	 * clearVariables or a change in member count.
	 */
	private boolean fExpanded = false;

	/**
	 * Constructor for setting our variable
	 */
	public UV4CDIVariable(int id, UV4CDITarget target, String name, int membercount, int typesize, int flags)
	{
		super(target);
		fID = id;
		fName = name;
		fMemberCount = membercount;
		fTypeSize = typesize;
		fFlags = flags;
	}

	/**
	 * Constructor for setting our stackframe
	 */
	public UV4CDIVariable(int id, UV4CDIStackFrame stackframe, String name, int membercount, int typesize, int flags)
	{
		// The target is taken from the stack frame, so stackframe must not be null here.
		this(id, stackframe.getUV4Target(), name, membercount, typesize, flags);
		fStackFrame = stackframe;
	}

	/**
	 * Set Variables Value
	 * @param value
	 */
	public void setUV4Value(UV4CDIValue value)
	{
		fValue = value;
	}

	/**
	 * Set this variable valid
	 */		
	public void setValid()
	{	
		fValid = true;
	}

	/**
	 * Returns this variables ID.
	 *
	 * @return int
	 */
	public int getID() 
	{
		return fID;
	}

	/**
	 * Returns this variables flags.
	 *
	 * @return int
	 */
	public int getFlags() 
	{
		return fFlags;
	}

	public void setFlags(int flags) 
	{
		fFlags = flags;
	}

	/**
	 * Returns the UV4 stackframe object this variable is located on.
	 *
	 * @return UV4CDIStackFrame
	 */
	public UV4CDIStackFrame getUV4StackFrame() 
	{
		return fStackFrame;
	}

	/**
	 * Returns this variables frameID
	 *
	 * @return int
	 */
	public int getFrameID()
	{
		return (fStackFrame != null) ? fStackFrame.getID() : 0;
	}

	/**
	 * Returns this variables threadID
	 *
	 * @return int
	 */
	public int getThreadID()
	{
		// Returns 0 when there is no frame or no thread, so the enumeration then runs without a
		// task context.
		return (fStackFrame != null && fStackFrame.getUV4Thread() != null) ? fStackFrame.getUV4Thread().getID() : 0;
	}

	/**
	 * Returns this variables member count.
	 *
	 * @return int
	 */
	public int getMemberCount()
	{
		return fMemberCount;
	}
	
	/**
	 * Returns whether this variable is expanded.
	 *
	 * @return boolean
	 */
	public boolean isExpanded()
	{
		return fExpanded;
	}

	/**
	 * Returns the number of child variables.
	 *
	 * @return int
	 */
	public int getActualMemberCount()
	{
		return (fVars != null) ? fVars.size() : 0;
	}

	/**
	 * Update the variables value
	 * @param value
	 */
	public boolean updateValue(String value)
	{
		// Returns false when no value has been attached yet, as well as when the value reports no
		// change.
		if (fValue != null && fValue.updateValue(value))
			return true;
		return false;
	}

	/**
	 * Update the variables member count
	 * @param memberCount
	 */
	public boolean setMemberCount(int memberCount)
	{
		// Cached children are dropped only when the count really changes; an equal count keeps the
		// current expansion.
		if (fMemberCount != memberCount)
		{
			clearVariables();
			fMemberCount = memberCount;
			return true;
		}
		return false;
	}

	/**
	 * Clears all child variables.
	 */
	public void clearVariables()
	{
		if (fMemberCount > 0 || fVars.size() > 0)
		{
			fExpanded = false;
			fVars.clear();
			fVarArray = NO_CHILDREN;
		}
	}
	
	/**
	 * Returns the child variables, updating them first when needed.
	 * 
	 * @return ICDIVariable[]
	 * @throws CDIException
	 */
	@Override
	public ICDIVariable[] getVariables() throws CDIException 
	{
		UV4CDITarget target = getUV4Target();

		// Children are fetched only while the target is active; otherwise the last array is
		// returned, and it is empty after invalidate.
		if (hasChildren() && target.isActive())
		{
		// Update variables if
		// - not valid or
		// - we need to expand
			if (!isValid() || !fExpanded)
			{
				updateVariables();
				fExpanded = true;
			}
		}
		
		return fVarArray;
	}
	
 	public void setEditable(boolean editable)
 	{
 		fEditable = editable;
 	}
 	
 	/**
 	 * Reuses existing child objects by index and creates a child only for an empty slot, so child
 	 * identity survives a refresh.
 	 */
 	public void updateVariables() throws CDIException
 	{
 		UV4CDITarget target = getUV4Target();
 		if (hasChildren() && target.isActive())
		{
			synchronized (this)
			{
				// Callers see no children while the enumeration is running.
				fVarArray = NO_CHILDREN;

				UVSCWrapper wrapper = target.getUVSCWrapper();
				
				int nFrame = getFrameID();
				int nTask = getThreadID();
		 		int count = wrapper.EnumVariables(getID(),nFrame, nTask);
		 		// setSize pads with nulls when the list grows and cuts off extra children when it
		 		// shrinks, for example from 5 to 3 children.
		 		fVars.setSize(count);
		 		
		 		if (count > 0)
		 		{
		 			// Create or update children
		 			UV4CDIVariable var;
		 			UV4VariableManager varManager = target.getUV4Session().getUV4VariableManager();
		 			
		 			for (int i=0; i < count; i++)
		 			{	
		 				int id = wrapper.GetVariableID(getID(), nFrame, nTask, i);
		 				// An id of 0 leaves the slot as it is: null when the list has just grown,
		 				// or else the previous child, which is not updated.
		 				if (id != 0)
		 				{
		 					var = getVariable(i);
		 					if (var==null)
		 					{	
		 						var = varManager.createVariable(target,
		 																	 fStackFrame,
		 																	 id,
		 																	 nFrame,
		 																	 nTask);
		 						
		 						fVars.set(i,var);
		 					}
		 					else
		 						varManager.updateVariable(target, var, id, nFrame, nTask);
		 				}
		 			}
		 		}
		 		
		 		// Collected all values
		 		setValid();

				// The array is built inside the lock, from the slots that hold a child; if count is
				// 0 it stays NO_CHILDREN.
				if (fVars.size() > 0)
					fVarArray = fVars.stream().filter(child -> child != null).toArray(ICDIVariable[]::new);
			}
		}
 	}
 	
 	public UV4CDIVariable getVariable(int index)
 	{
 		// Throws ArrayIndexOutOfBoundsException when index is not below the current number of
 		// children.
 		return fVars.get(index);
 	}
 	
	public int getChildrenNumber() throws CDIException 
	{
		if (fVars.size() > 0)
			return fVars.size();
		// Before expansion the declared count is reported, capped at UV4_VAR_MAX_DIM so a large array
		// shows no more than UV4_VAR_MAX_DIM entries.
		if (fMemberCount < UV4_LIMITS.UV4_VAR_MAX_DIM)
			return fMemberCount;
		return UV4_LIMITS.UV4_VAR_MAX_DIM;// a limit for lists
	}

	public boolean hasChildren() throws CDIException 
	{
		return (fMemberCount > 0 || fVars.size() > 0);
	}

	@Override
	public String getName() 
	{
		return fName;
	}

	/**
	 * Change the variables name
	 * @param name
	 */
	public void setName(String name) 
	{
		fName = name;
	}

	@Override
	public ICDIValue getValue() throws CDIException 
	{
		return fValue;
	}

	public UV4CDIValue getUV4Value()
	{
		return fValue;
	}

	@Override
	public void setValue(ICDIValue value) throws CDIException 
	{
		// Not used
	}

	/**
	 * Invalidate this variable
	 * including all children
	 */
	public void invalidate()
	{
		// Children are invalidated recursively but stay in fVars, so the next update can reuse
		// them.
		fValid = false;
		fVarArray = NO_CHILDREN;
		for (UV4CDIVariable var : fVars)
			if (var != null)
				var.invalidate();
	}
	
	/**
	 * Check if this variable is valid
	 * @return true if this variable is valid
	 */
	public boolean isValid()
	{
		return fValid;
	}
	
	@Override
	public void setValue(String expression) throws CDIException
	{
		// Throws NullPointerException when no value is attached. Writing the text already shown is
		// skipped.
		if (!isEditable() || expression.equals(fValue.getValueString()))
			return;	

		UV4CDITarget target =  getUV4Target();
		if (!target.isActive())
			return;
		
		UVSCWrapper wrapper = target.getUVSCWrapper();

		int nFrame = getFrameID();
 		int nTask = getThreadID();
 
 		// On success the whole target refreshes its variables, not only this one.
 		boolean success = wrapper.SetVariableValue(getID(), nFrame, nTask, expression);
 		if (success)
 			target.updateVariables();
	}

	/**
	 * Overload, not an override of Object.equals; two variables match on both id and name.
	 */
	public boolean equals(ICDIVariable variable)
	{
		if (variable instanceof UV4CDIVariable)
		{
			// Same ID and name!
			UV4CDIVariable var = (UV4CDIVariable)variable;
			if (var.getID()==getID() && var.getName().equals(getName()))
				return true;
		}
		return false;	
	}	
	

	@Override
	public boolean isEditable() throws CDIException
	{
		return fEditable;
	}

	public void dispose() throws CDIException
	{
		// Children are dropped without being disposed themselves.
		fVars.clear();
		fMemberCount = 0;
		fVarArray = NO_CHILDREN;
		if (fValue != null)
			fValue.dispose();
		fValue = null;
		fID = 0;
	}

	@Override
	public boolean equals(ICDIVariableDescriptor varDesc)
	{
		if (varDesc instanceof UV4CDIVariable)
		{
			// Same ID and name!
			UV4CDIVariable var = (UV4CDIVariable)varDesc;
			if (var.getID()==getID() && var.getName().equals(getName()))
				return true;
		}
		return false;
	}

	@Override
	public String getQualifiedName() throws CDIException
	{
		return fQualifiedName;
	}

	public void setQualifiedName(String qualifiedName)
	{
		fQualifiedName = qualifiedName;
	}
	
	
	@Override
	public ICDIType getType() throws CDIException
	{
		return (fValue != null) ? fValue.getType() : null;
	}

	@Override
	public String getTypeName() throws CDIException
	{
		return (fValue != null) ? fValue.getTypeName() : "";
	}

	
	@Override
	public ICDIVariableDescriptor getVariableDescriptorAsArray(int start, int length) throws CDIException
	{
		return null;
	}

	@Override
	public ICDIVariableDescriptor getVariableDescriptorAsType(String type) throws CDIException
	{
		return null;
	}

	@Override
	public int sizeof() throws CDIException
	{
		return fTypeSize;
	}
};
