/*
 * Models a watched expression as a variable named by its expression text. A reference count lets
 * several users share one instance. dispose releases it only when no references remain or when it
 * has been marked disposable.
 */
package com.garroria.uv4.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIExpression;
import org.eclipse.cdt.debug.core.cdi.model.ICDIStackFrame;
import org.eclipse.cdt.debug.core.cdi.model.ICDIValue;

public class UV4CDIExpression extends UV4CDIVariable implements ICDIExpression 
{
	protected boolean fDisposable = false;
	private int fReferenceCount = 0;
	
	public UV4CDIExpression(int id, UV4CDITarget target, String name, int memberCount, int typeSize, int flags) 
	{
		super(id, target, name, memberCount, typeSize, flags);
	}
	
	public int getReferenceCount() 
	{
		return fReferenceCount;
	}

	public void setReferenceCount(int count) 
	{
		fReferenceCount = count;
	}
	
	public int decrementReferenceCount() 
	{
		return --fReferenceCount;
	}
	
	public int incrementReferenceCount() 
	{
		return ++fReferenceCount;
	}
	
	/**
	 * This overloads equals(Object) rather than overriding it. It is picked only when the static
	 * argument type is ICDIExpression, and it defers to the variable comparison for UV4
	 * expressions.
	 */
	public boolean equals(ICDIExpression other) 
	{
		if (other instanceof UV4CDIExpression) 
		{
			return super.equals((UV4CDIVariable) other);
		}
		return false;
	}

	public String getExpressionText() 
	{
		return getName();
	}

	/**
	 * The stack frame argument is ignored; the value is the same for every context.
	 */
	public ICDIValue getValue(ICDIStackFrame context) throws CDIException 
	{
		return getValue();
	}

	public void dispose() throws CDIException 
	{
		// With fReferenceCount at 2 and not disposable, nothing happens; once the count drops to
		// 0, or setDisposable(true) is called, the variable is disposed.
		if (fDisposable || fReferenceCount < 1) 
		{
			super.dispose();
		}
	}

	public void setDisposable(boolean d) 
	{
		fDisposable = d;
	}
}
