/*
 * Keeps the debug model's view of target variables in step with the UVSC wrapper. It reads names,
 * types, flags and values by id, frame and task, and builds argument, local, global and
 * watch-expression objects from them. Globals are enumerated once, on the first request while the
 * target is active, and cached under a unique name. Watch expressions are cached by their text and
 * reference counted. Flag bits choose both the model class (by storage class) and the value's type
 * model (by type category), and updates post a changed event through the event manager.
 */
package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.cdi.events.UV4CDIChangedEvent;
import com.garroria.uv4.core.cdi.model.UV4CDIArgument;
import com.garroria.uv4.core.cdi.model.UV4CDIExpression;
import com.garroria.uv4.core.cdi.model.UV4CDIGlobalVariable;
import com.garroria.uv4.core.cdi.model.UV4CDILocalVariable;
import com.garroria.uv4.core.cdi.model.UV4CDIStackFrame;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.core.cdi.model.UV4CDIValue;
import com.garroria.uv4.core.cdi.model.UV4CDIVariable;
import com.garroria.uv4.core.cdi.model.types.UV4ArrayType;
import com.garroria.uv4.core.cdi.model.types.UV4GenericType;
import com.garroria.uv4.core.cdi.model.types.UV4IncompleteType;
import com.garroria.uv4.core.cdi.model.types.UV4PointerType;
import com.garroria.uv4.core.cdi.model.types.UV4ReferenceType;
import com.garroria.uv4.core.cdi.model.types.UV4StructType;
import com.garroria.uv4.core.cdi.model.types.UV4Type;
import com.garroria.uv4.uvsc.wrapper.UV4_VAR_Flags;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIDisposable;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExpression;
import org.eclipse.cdt.debug.core.cdi.model.ICDIGlobalVariable;

public class UV4VariableManager extends UV4SessionObject implements ICDIDisposable
{	
	/**
	 * Zero-length typed arrays are passed to toArray, so each getter returns a new array of the
	 * right element type that callers can hold while the maps change.
	 */
	private static final ICDIExpression[] NO_EXPRESSIONS = new ICDIExpression[0];
	private static final ICDIGlobalVariable[] NO_GLOBALS = new ICDIGlobalVariable[0];
	
	
	/**
	 * Keyed by the exact expression text; createExpression and destroyExpressions look entries up
	 * by that text, not by object identity.
	 */
	private Map<String, UV4CDIExpression> fWatchExpressions = new HashMap();
	/**
	 * Keyed by the name built in createGlobals: the trimmed name, or "name : qualifiedName" when a
	 * name repeats.
	 */
	private Map<String, UV4CDIGlobalVariable> fGlobals = new HashMap();
	/**
	 * Set only after createGlobals has run against an active target, so a call while the target is
	 * inactive leaves it false and the next getGlobals tries again.
	 */
	private boolean fGlobalsInitialized = false;

	public UV4VariableManager(UV4Session session) {
		super(session);
	}
	
	public ICDIExpression[] getExpressions() 
	{
		return this.fWatchExpressions.values().toArray(NO_EXPRESSIONS);
	}
	
	public ICDIGlobalVariable[] getGlobals() 
	{		
		if (!this.fGlobalsInitialized) { createGlobals();
		}
		return this.fGlobals.values().toArray(NO_GLOBALS);
	}
	
	/**
	 * A name that is not found gets a detached placeholder: id 0, flag UV4_VAR_FLAG_Global, type text
	 * "<not found>". It is never put into fGlobals, so each miss builds a new object.
	 */
	public UV4CDIGlobalVariable getGlobalVariable(String name)
	{
		UV4CDIGlobalVariable var;
		if (this.fGlobals.containsKey(name)) 
		{
			var = this.fGlobals.get(name);
		}
		else
		{
			int id = 0;
			int count = 0;
			UV4CDITarget target = getUV4Target();
			int size = 0;
			int flags = UV4_VAR_Flags.UV4_VAR_FLAG_Global;
			var = new UV4CDIGlobalVariable(id, target, name, count, size, flags);
			
			createValue(var, "<not found>", 0, id, 0, 0);
		}
		return var;
	}

	/**
	 * Maps flag bits to one type category, checked in the fixed order class, struct, union, array,
	 * leaf. When several bits are set, the first match wins: flags 0x60 give UV4_VAR_FLAG_Class.
	 */
	public static int getVariableType(int flags)
	{
		if ((flags & UV4_VAR_Flags.UV4_VAR_FLAG_Class) != 0) return UV4_VAR_Flags.UV4_VAR_FLAG_Class;
		if ((flags & UV4_VAR_Flags.UV4_VAR_FLAG_Struct) != 0) return UV4_VAR_Flags.UV4_VAR_FLAG_Struct;
		if ((flags & UV4_VAR_Flags.UV4_VAR_FLAG_Union) != 0) return UV4_VAR_Flags.UV4_VAR_FLAG_Union;
		if ((flags & UV4_VAR_Flags.UV4_VAR_FLAG_Array) != 0) return UV4_VAR_Flags.UV4_VAR_FLAG_Array;
		if ((flags & 0x80) != 0) return 128;//Leaf

		return 0;
	}
	
	/**
	 * Same idea for storage class. The global bit is tested before hidden 0x400, so flags 0xC00
	 * give UV4_VAR_FLAG_Global.
	 */
	public static int getVariableStorageClass(int flags)
	{
		if ((flags & UV4_VAR_Flags.UV4_VAR_FLAG_Auto) != 0) return UV4_VAR_Flags.UV4_VAR_FLAG_Auto;//Local
		if ((flags & UV4_VAR_Flags.UV4_VAR_FLAG_Param) != 0) return UV4_VAR_Flags.UV4_VAR_FLAG_Param;//Parameter
		if ((flags & UV4_VAR_Flags.UV4_VAR_FLAG_Global) != 0) return UV4_VAR_Flags.UV4_VAR_FLAG_Global;//Global                                    
		if ((flags & 0x400) != 0) return 0x400;//Hidden (This pointer, Hidden return value pointer)
		
		return 0;
	}

	/**
	 * Chooses the type model from the type text first and from the flags only after that. Blank
	 * text gives an incomplete type, a '*' after the first character gives a pointer, and then a
	 * '&' after the first character gives a reference. For "int *&" the '*' test comes first, so
	 * the result is a pointer; a struct, class or union category gives a struct type, and leaf or
	 * no category gives a generic type.
	 */
	public UV4Type getType(UV4CDITarget target, String name, int flags)
	{
		UV4Type type;
	
		String typename = name.trim();
		if (typename.isEmpty()) 
		{
			// The incomplete type keeps the untrimmed text.
			type = new UV4IncompleteType(target, name);
		} 
		else
		{
			int star;
			int ampersand;
			
			// The index is taken from the untrimmed text and must be above 0, so a '*' in the
			// first position does not make a pointer; only the trimmed text is passed on.
			if ((star = name.lastIndexOf('*')) > 0) 
			{
				type = new UV4PointerType(target, typename, flags);
			} 
			else
			{
				if ((ampersand = name.lastIndexOf('&')) > 0) 
				{
					type = new UV4ReferenceType(target, typename, flags);
				} 
				else
				{
					int varType = getVariableType(flags);
					if ((varType == UV4_VAR_Flags.UV4_VAR_FLAG_Class) || (varType == UV4_VAR_Flags.UV4_VAR_FLAG_Struct) || (varType == UV4_VAR_Flags.UV4_VAR_FLAG_Union)) {
						type = new UV4StructType(target, typename, flags);
					} else if (varType == UV4_VAR_Flags.UV4_VAR_FLAG_Array) {
						type = new UV4ArrayType(target, typename, flags);
					} else {
						type = new UV4GenericType(target, typename);
					}
				}
			}
		}
		return type;
	}
	
	/**
	 * Reads the current value text from the wrapper for this id, frame and task, builds the type
	 * with getType, and wraps both with var in a UV4CDIValue.
	 */
	public UV4CDIValue createValue(UV4CDIVariable var, String typeName, int flags, int id, int nFrame, int nTask)
	{
		UV4CDIValue value = null;
		UV4CDITarget target = var.getUV4Target();
		UVSCWrapper wrapper = target.getUVSCWrapper();	
		
		String val = wrapper.GetVariableValue(id, nFrame, nTask);
		UV4Type type = getType(target, typeName, flags);
		boolean allowDerivedTypes = !(var instanceof UV4CDIExpression);
		if (!allowDerivedTypes)
		{
			value = new UV4CDIValue(var, type, val);
		}
		else if ((type instanceof UV4PointerType))
		{
			value = new UV4CDIValue(var, type, val);
		}
		else if ((type instanceof UV4ReferenceType)) 
		{	
			value = new UV4CDIValue(var, type, val);
		}
		else 
		{
			value = new UV4CDIValue(var, type, val);
		}
		return value;
	}
	
	/**
	 * Reads every attribute of one wrapper variable, then picks the model class from the storage
	 * class and from whether a stack frame is given.
	 */
	public UV4CDIVariable createVariable(UV4CDITarget target, UV4CDIStackFrame stackFrame, int id, int nFrame, int nTask)
	{
		UV4CDIVariable var = null;
		UVSCWrapper wrapper = target.getUVSCWrapper();
		
		String name = wrapper.GetVariableName(id, nFrame, nTask);
		String typeName =wrapper.GetVariableType(id, nFrame, nTask);
		String qualifiedName = wrapper.GetQualifiedVariableName(id, nFrame, nTask);
		int typeSize = wrapper.GetVariableTypeSize(id, nFrame, nTask);
		int flags = wrapper.GetVariableFlags(id, nFrame, nTask);
		int storageClass = getVariableStorageClass(flags);
		boolean editable = wrapper.IsVariableValueEditable(id, nFrame, nTask);
		int memberCount = wrapper.GetVariableCount(id, nFrame, nTask);
		if (stackFrame != null) 
		{
			// Inside a frame, parameters become arguments and every other storage class, including
			// global, becomes a local variable of that frame.
			if (storageClass == UV4_VAR_Flags.UV4_VAR_FLAG_Param) 
			{
				var = new UV4CDIArgument(id, stackFrame, name, memberCount, typeSize, flags);
			}
			else if (storageClass == UV4_VAR_Flags.UV4_VAR_FLAG_Auto) 
			{
				var = new UV4CDILocalVariable(id, stackFrame, name, memberCount, typeSize, flags);
			}
			else 
			{
				var =  new UV4CDILocalVariable(id, stackFrame, name, memberCount, typeSize, flags);
			}
		}
		else if (storageClass == UV4_VAR_Flags.UV4_VAR_FLAG_Global) 
		{
			var = new UV4CDIGlobalVariable(id, target, name, memberCount, typeSize, flags);
		}
		else 
		{
			var = new UV4CDILocalVariable(id, target, name, memberCount, typeSize, flags);
		}
		var.setQualifiedName(qualifiedName);
		
		
		
		createValue(var, typeName, flags, id, nFrame, nTask);
		var.setEditable(editable);	
		return var;
	}
	
	/**
	 * Refreshes var from the wrapper under the given id, frame and task. The value object is
	 * rebuilt only when var has none or its type category changed, for example when the flags move
	 * from the struct bit to the array bit; otherwise updateValue compares the new text. Either
	 * kind of change posts exactly one UV4CDIChangedEvent.
	 */
	public void updateVariable(UV4CDITarget target, UV4CDIVariable var, int id, int nFrame, int nTask) throws CDIException
	{
		UVSCWrapper wrapper = target.getUVSCWrapper();

		
		String typeName = wrapper.GetVariableType(id, nFrame, nTask);
		String val = wrapper.GetVariableValue(id, nFrame, nTask);
		int flags = wrapper.GetVariableFlags(id, nFrame, nTask);
		int memberCount = wrapper.GetVariableCount(id, nFrame, nTask);
		boolean editable = wrapper.IsVariableValueEditable(id, nFrame, nTask);
		
		boolean changed = false;	
		
		if ((var.getValue() == null) || (getVariableType(var.getFlags()) != getVariableType(flags)))
		{
			createValue(var, typeName, flags, id, nFrame, nTask);
			changed = true;
		}
		// The flags are stored only after the category comparison above, which needs the old flags
		// still held by var.
		var.setFlags(flags);

		var.setMemberCount(memberCount);		
		var.setEditable(editable);

		if (var.updateValue(val)) {
			changed = true;
		}
		if (changed)
		{
			UV4EventManager eventManager = getUV4EventManager();
			eventManager.addEvent(new UV4CDIChangedEvent(var));
		}

		// Only expanded variables refresh their children here; collapsed ones keep their children
		// as they were.
		if (var.isExpanded()) {
			var.updateVariables();
		}
	}
	
	/**
	 * Evaluates the expression text again on every update to get a current id, then refreshes with
	 * frame 0 and task 0, the same indexes used when the expression was created.
	 */
	public void updateExpression(UV4CDITarget target, UV4CDIExpression var) throws CDIException
	{
		UVSCWrapper wrapper = target.getUVSCWrapper();
		
		int id = wrapper.EvaluateWatchExpression(var.getExpressionText(), BigInteger.ZERO);
		
		updateVariable(target, var, id, 0, 0);
	}
	
	public UV4CDIExpression createExpression(UV4CDITarget target, String expressionText) throws CDIException
	{
		
		UV4CDIExpression expression = this.fWatchExpressions.get(expressionText);
		// A cached entry is reused only if its id is non-zero. An entry with id 0 is evaluated
		// again below and, if that succeeds, replaced by a new object with reference count 1.
		if ((expression != null) && (expression.getID() != 0)) 
		{
			expression.incrementReferenceCount();
			updateExpression(target, expression);
		} 
		else
		{
			if (target.isActive()) 
			{
				UVSCWrapper wrapper = target.getUVSCWrapper();
					
				int id = wrapper.EvaluateWatchExpression(expressionText, BigInteger.ZERO);
				if (id > 0) 
				{
					String typeName = wrapper.GetVariableType(id, 0, 0);
					int memberCount = wrapper.GetVariableCount(id, 0, 0);
					int typeSize = wrapper.GetVariableTypeSize(id, 0, 0);
					int flags = wrapper.GetVariableFlags(id, 0, 0);
					boolean editable = wrapper.IsVariableValueEditable(id, 0, 0);
					if (expression != null) {
						this.fWatchExpressions.remove(expressionText);
					}
					expression = new UV4CDIExpression(id, target, expressionText, memberCount, typeSize, flags);
					expression.setEditable(editable);
					expression.setReferenceCount(1);
		
					createValue(expression, typeName, flags, id, 0, 0);
					this.fWatchExpressions.put(expressionText, expression);
				}
			}
			// Reached when the target is inactive or evaluation gave no positive id. With nothing
			// cached, a disposable placeholder with id 0 and an empty type is returned and not
			// stored. A cached entry with id 0 is returned unchanged instead, and its reference
			// count is not raised.
			if (expression == null)
			{
				expression = new UV4CDIExpression(0, target, expressionText, 0, 0, 0);
				expression.setDisposable(true);
				createValue(expression, "", 0, 0, 0, 0);
			}
		}
		return expression;
	}
	
	/**
	 * Expressions are destroyed first. If that throws, the exception is printed and the globals
	 * stay in the map, because clear is inside the try.
	 */
	public void dispose() 
	{
		try {
			destroyAllExpressions();
			this.fGlobals.clear();
		}
		catch (CDIException e)
		{
			e.printStackTrace();
		}
	}
	
	public void destroyAllExpressions() throws CDIException 
	{
		// getExpressions returns a copy, so destroyExpressions can remove entries without breaking
		// this iteration. Each pass releases one reference of every entry, until all of them, and
		// their watches in the wrapper, are gone.
		while (!this.fWatchExpressions.isEmpty())
			destroyExpressions(getExpressions());
	}
	
	/**
	 * Each given expression is matched by its text to the cached entry, and one reference is
	 * released per array element. When the count drops below 1, the entry leaves the map, and its
	 * watch is removed from the wrapper only if the target is active. dispose runs on the cached
	 * entry after every release, whether or not references remain.
	 */
	public void destroyExpressions(ICDIExpression[] expressions) throws CDIException 
	{
		if ((expressions != null) && (expressions.length != 0))
		{
			for (int i = 0; i < expressions.length; i++) 
			{
				String expressionText = expressions[i].getExpressionText();
				UV4CDIExpression expr = this.fWatchExpressions.get(expressionText);
				if (expr != null) 
				{
					int referenceCount = expr.decrementReferenceCount();
					if (referenceCount < 1) 
					{
						this.fWatchExpressions.remove(expressionText);
						UV4CDITarget target = getUV4Target();
						if ((target != null) && (target.isActive()))
						{
							UVSCWrapper wrapper = target.getUVSCWrapper();
							wrapper.RemoveWatchExpression(expressionText);
						}
					}
					expr.dispose();
				}
			}
		}
	}
	
	/**
	 * Marks every cached expression invalid without contacting the wrapper, whether or not the
	 * target is active.
	 */
	public void invalidateExpressions()
	{
		for (UV4CDIExpression var : this.fWatchExpressions.values()) {
			var.invalidate();
		}
	}
	
	/**
	 * Runs only for an active target; a failed update is printed and the loop goes on with the
	 * remaining expressions.
	 */
	public void updateExpressions(UV4CDITarget target)
	{
		if ((target != null) && (target.isActive())) 
		{
			for (UV4CDIExpression var : this.fWatchExpressions.values()) 
			{
				try
				{
					updateExpression(target, var);
				}
				catch (CDIException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Enumerates the globals for frame 0 and task 0 and caches each one with a value. Repeated
	 * names are told apart: the first "x" is stored as "x"; a second "x" renames the first to "x :
	 * q1" and is stored as "x : q2"; a third "x" is caught by the prefix test in
	 * globalVariableExists, correctDuplicate finds no bare "x", and it is stored as "x : q3".
	 */
	public void createGlobals()
	{
		UV4CDITarget target = getUV4Target();
		if ((!this.fGlobalsInitialized) && (target.isActive()))
		{
			UVSCWrapper wrapper = target.getUVSCWrapper();
			
			int count = wrapper.EnumVariables(0, 0, 0);
			if (count > 0) 
			{
				for (int i = 0; i < count; i++)
				{
					int id = wrapper.GetVariableID(0, 0, 0, i);
					// Entries whose id is 0 are skipped.
					if (id != 0) 
					{
						String name = wrapper.GetVariableName(id, 0, 0);
						String typeName = wrapper.GetVariableType(id, 0, 0);
						String qualifiedName = wrapper.GetQualifiedVariableName(id, 0, 0);
						int typeSize = wrapper.GetVariableTypeSize(id, 0, 0);
						int flags = wrapper.GetVariableFlags(id, 0, 0);
						boolean editable = wrapper.IsVariableValueEditable(id, 0, 0);
						int memberCount = wrapper.GetVariableCount(id, 0, 0);
						
						String uniqueName = name.trim();
						if (globalVariableExists(name)) 
						{
							try
							{
								correctDuplicate(name);
							}
							catch (CDIException e)
							{
								e.printStackTrace();
							}
							uniqueName = uniqueName + " : " + qualifiedName;
						}
						UV4CDIGlobalVariable var = new UV4CDIGlobalVariable(id, target, uniqueName, memberCount, typeSize, flags);
						createValue(var, typeName, flags, id, 0, 0);
						var.setEditable(editable);
						var.setQualifiedName(qualifiedName);
						this.fGlobals.put(uniqueName, var);
					}
				}
			}
			// Set even when the count is 0, so a target with no globals is not enumerated again.
			this.fGlobalsInitialized = true;
		}
	}
	
	/**
	 * Moves the entry stored under the bare name to "name : qualifiedName" and renames the
	 * variable to match. It returns false when no entry has the bare name, which is the case after
	 * the first rename.
	 */
	private boolean correctDuplicate(String name) throws CDIException 
	{
		if (this.fGlobals.containsKey(name)) 
		{
			UV4CDIGlobalVariable var = getGlobalVariable(name);
			String uniqueName = var.getName() + " : " + var.getQualifiedName();
			
			this.fGlobals.remove(name);
			var.setName(uniqueName);
			this.fGlobals.put(uniqueName, var);
			return true;
		}
		return false;
	}
	
	/**
	 * True on an exact key match, or when the text before the first space of any stored name
	 * equals name; the second test finds names already renamed, since "x : q1" gives "x".
	 */
	private boolean globalVariableExists(String name)
	{
		if ( this.fGlobals.containsKey(name)) 
		{
			return true;
		}
		for (UV4CDIGlobalVariable var : this.fGlobals.values()) 
		{
			String varName = var.getName();
			int colon = varName.indexOf(' ');
			if (colon > 0)
			{
				String s = varName.substring(0, colon);
				if (name.equals(s)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The count from EnumVariables is not used here; each global is updated by the id stored when
	 * it was created, with frame and task 0, and a failure is printed before the loop moves on.
	 */
	public void updateGlobals() 
	{
		UV4CDITarget target = getUV4Target();
		if (target.isActive()) 
		{
			UVSCWrapper wrapper = target.getUVSCWrapper();
			wrapper.EnumVariables(0, 0, 0);
			
			Iterator i = this.fGlobals.values().iterator();
			while (i.hasNext()) 
			{
				UV4CDIGlobalVariable var = (UV4CDIGlobalVariable)i.next();
				try
				{
					updateVariable(target, var, var.getID(), 0, 0);
				}
				catch (CDIException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Globals are marked invalid only while the target is active; otherwise they keep their state.
	 */
	public void invalidateGlobals()
	{
		UV4CDITarget target = getUV4Target();
		if (target.isActive()) 
		{
			Iterator i = this.fGlobals.values().iterator();
			while (i.hasNext())
			{
				UV4CDIGlobalVariable var = (UV4CDIGlobalVariable)i.next();
				var.invalidate();
			}
		}
	}
}
