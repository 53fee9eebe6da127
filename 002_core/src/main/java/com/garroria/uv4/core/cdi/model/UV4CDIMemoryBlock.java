/*
 * Caches a block of target memory starting at a base address and reports byte changes as events.
 * refresh reads up to fUnits bytes, capped at MAX_LENGTH, and compares the overlap with the
 * previous cache. It posts one memory-changed event listing every address that differs. A length
 * of zero marks the cache as stale, and getBytes uses it to refresh lazily. setUnits can enlarge
 * the block and mark it stale, and a reference count tracks shared use.
 */
package com.garroria.uv4.core.cdi.model;

import com.garroria.uv4.core.cdi.UV4EventManager;
import com.garroria.uv4.core.cdi.events.UV4CDIMemoryChangedEvent;

import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlock;

public class UV4CDIMemoryBlock extends UV4CDIObject implements ICDIMemoryBlock 
{
	private static final byte[] NO_BYTES = new byte[0];
	private static final BigInteger[] NO_ADDRESSES = new BigInteger[0];
	/**
	 * Upper bound on bytes read per refresh, however large fUnits grows.
	 */
	public static final int MAX_LENGTH = 32768;
	
	private String fExpression = "";
	private BigInteger fBaseAddress = BigInteger.ZERO;
	private int fUnits = 0;
	/**
	 * Zero means nothing valid is cached; getBytes treats it as the signal to re-read.
	 */
	private long fLength = 0;
	private boolean fFrozen = false;
	private byte[] fCachedBytes = NO_BYTES;
	private int fReferenceCount = 0;
	
	public UV4CDIMemoryBlock(UV4CDITarget target, String expression, BigInteger baseAddress, int units) 
	{
		super(target);
		
		fExpression = expression;
		fBaseAddress = baseAddress;
		fUnits = units;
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
	
	public String getExpression() 
	{
		return fExpression;
	}

	/**
	 * The first call, or any call after invalidation, reads from the target; later calls return
	 * the same cached array.
	 */
	public byte[] getBytes() throws CDIException
	{
		if (fLength == 0)
		{
			refresh();
		}
		
		return fCachedBytes;
	}

	public byte getFlags(int offset)
	{
		// Offsets inside the read length get flag 2 and others get 0; for a length of 16, offset
		// 15 gives 2 and offset 16 gives 0.
		if (offset >= 0 && offset < getLength())
		{
			return 2;
		}
		
		return 0;
	}

	public long getLength()
	{
		return fLength;
	}

	public BigInteger getStartAddress() 
	{
		return fBaseAddress;
	}

	public int getWordSize() 
	{
		return 1;
	}

	public boolean isFrozen() 
	{
		return fFrozen;
	}

	public void refresh() throws CDIException 
	{
		fLength = 0;
		
		if (fBaseAddress != null)
		{
			// For example, fUnits of 40000 is capped to 32768.
			int nActualBytes = fUnits;
	
			if (nActualBytes > MAX_LENGTH)
			{
				nActualBytes = MAX_LENGTH;
			}
			
			byte[] bytes = getUV4Target().readMemory(fBaseAddress, nActualBytes);
			if (bytes != null)
			{
				fLength = bytes.length;
	
				int n = bytes.length;
				
				// Only the bytes present in both the old and new reads are compared; going from 4
				// cached bytes to 8 read bytes compares 4, so the grown part raises no change
				// event.
				if (n > fCachedBytes.length)
				{
					n = fCachedBytes.length;
				}
			
				ArrayList<BigInteger> changed = new ArrayList<BigInteger>();
				BigInteger address = fBaseAddress;
				
				for (int i = 0; i < n; i++)
				{
					if (fCachedBytes[i] != bytes[i])
					{
						// The address recorded is the base plus i, advanced by one per byte.
						changed.add(address);						
					}
					
					address = address.add(BigInteger.ONE);
				}
					
				fCachedBytes = bytes;
				
				if (changed.size() > 0)
				{
					UV4EventManager eventMgr = getUV4Target().getUV4Session().getUV4EventManager();
					eventMgr.addEvent(new UV4CDIMemoryChangedEvent(this, changed.toArray(NO_ADDRESSES)));
				}
				
				return;
			}
		}
		
		// Reached when there is no base address or the read returns null. The cache is emptied and
		// the length stays 0, so the next getBytes tries again.
		fCachedBytes = NO_BYTES;
	}

	public void setFrozen(boolean frozen) 
	{
		fFrozen = frozen;
	}

	public void setValue(long offset, byte[] bytes) throws CDIException 
	{
		// The address is the base plus the offset; the cache is not updated, so the new bytes
		// appear only after the next refresh.
		BigInteger address = fBaseAddress.add(BigInteger.valueOf(offset));
		getUV4Target().writeMemory(address, bytes, bytes.length);
	}
	
	public void setUnits(int units)
	{
		// Units only grow; a smaller request is ignored.
		if (fUnits < units)
		{
			fUnits = units;
			// The cache is invalidated only when it holds fewer bytes than the new size and is
			// below the cap; with fLength 16 and units 64 it resets, and with fLength already
			// 32768 it does not.
			if (fLength < MAX_LENGTH && fLength < fUnits)
			{
				fLength = 0;
			}
		}
	}
}
