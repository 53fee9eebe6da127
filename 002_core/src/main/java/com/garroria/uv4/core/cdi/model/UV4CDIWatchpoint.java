/*
 * Represents a CDI watchpoint on an expression, keeping its access kind as READ/WRITE bits
 * together with an address and a range. install turns those bits and the condition's ignore count
 * into a UVSC access type, asks the target's wrapper to create the watchpoint, and stores the
 * returned ID in the inherited fID. getHitMessage builds the stop message from the stored address.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.uvsc.wrapper.UV4_BRKTYPE;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.ICDICondition;
import org.eclipse.cdt.debug.core.cdi.model.ICDIWatchpoint2;

/*******************************************************************************
 * CDI Watchpoint Breakpoint object
 ******************************************************************************/
public class UV4CDIWatchpoint extends UV4CDIBreakpoint implements ICDIWatchpoint2
{	
	private String fExpression;
	private int fWatchType;
	private BigInteger fAddress;
	private BigInteger fRange;
	
	/**
	 * Constructor for UV4CDIWatchpoint.
	 */
	public UV4CDIWatchpoint(long id,
													UV4CDITarget target,
													String expression, 
													int watchType, 
													BigInteger address, 
													BigInteger range, 
													ICDICondition condition,
													boolean enabled)
	{
		// The parent records the watchpoint as a REGULAR breakpoint; the access kind is held
		// separately in fWatchType.
		super(id, target, condition, REGULAR, enabled);
		fExpression = expression;
		fWatchType = watchType;
		fAddress = address;
		fRange = range;
	}
	
	@Override
	public String getWatchExpression() throws CDIException
	{
		return fExpression;
	}
	
	@Override
	public boolean isReadType()
	{
		// Each bit is tested on its own, so a type with both bits set makes isReadType and
		// isWriteType both return true.
		if ((fWatchType & READ) == READ)
			return true;
		
		return false;
	}
	
	@Override
	public boolean isWriteType()
	{
		if ((fWatchType & WRITE) == WRITE)
			return true;
				
		return false;
	}

	public int getWatchType()
	{
		return fWatchType;
	}
	
	@Override
	public String getMemorySpace() throws CDIException
	{
		return "";
	}
	
	@Override
	public BigInteger getRange() throws CDIException
	{
		return fRange;
	}
	
	public void setRange(BigInteger range)
	{
		fRange = range;
	}

	@Override
	public BigInteger getAddress()
	{
		return fAddress;
	}

	public String getAddressAsString()
	{
		// A null address gives an empty string; otherwise the result is lowercase hex with a 0x
		// prefix, so 255 gives "0xff".
		String s = "";
		if (fAddress != null)
		{
			s = "0x";
			s += fAddress.toString(16);
		}
		return s;	
	}
	
	@Override
	public long install() throws CDIException 
	{
		// The ID is cleared first, so on an inactive target install returns 0.
		fID = 0L;

		UV4CDITarget target =  getUV4Target();
		if (target.isActive())
		{
			UVSCWrapper wrapper = target.getUVSCWrapper();

			int ignoreCount = 0;
			// Without a condition the ignore count stays 0.
			if (getCondition() != null)
				ignoreCount = getCondition().getIgnoreCount();

			// intValue keeps only the low 32 bits of the BigInteger range.
			int range = fRange.intValue();
			
			// Map the watch type to the UVSC access type
			int type = UV4_BRKTYPE.UV4_BRKTYPE_READWRITE;
			// Bit 1 means read and bit 0 means write. Both bits, or neither, give UVSC type READWRITE;
			// read only gives READ and write only gives WRITE.
			if (isReadType() && isWriteType())
				type = UV4_BRKTYPE.UV4_BRKTYPE_READWRITE;
			else if (isReadType())
				type = UV4_BRKTYPE.UV4_BRKTYPE_READ;
			else if (isWriteType())
				type = UV4_BRKTYPE.UV4_BRKTYPE_WRITE;
			
			// The wrapper is given ignoreCount+1, so an ignore count of 2 is passed as 3; its
			// result becomes this watchpoint's ID.
			fID = wrapper.CreateWatchpoint(fExpression,
																		type,
																		range,
																		ignoreCount+1,
																		isEnabled());
		}

		return fID;

	} // install
	
	/**
	 * Return a hit message for this breakpoint
	 */
	@Override
	public String getHitMessage(String mode)
	{
		String msg = "Watchpoint hit ";
		if (mode != null)
		{
			// Any non-null mode other than READ, compared without case, is reported as a write, so
			// "read" at address 4096 gives "Watchpoint hit on READ at address 0x1000"; a null mode
			// leaves out the access part.
			if (mode.equalsIgnoreCase("READ"))
				msg += "on READ ";
			else
				msg += "on WRITE ";
		}
		msg += "at address ";
		msg += getAddressAsString();

		return msg;
	}
}
