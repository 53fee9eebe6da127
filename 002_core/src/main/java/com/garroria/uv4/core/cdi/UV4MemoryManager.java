/*
 * Keeps memory blocks shared by start address, with a reference count per block. createMemoryBlock
 * evaluates the expression on the active target and either reuses the block at that address or
 * adds a new one; removeBlocks decrements counts and drops a block once its count falls below one.
 * updateMemory asks every held block to refresh.
 */
package com.garroria.uv4.core.cdi;

import com.garroria.uv4.core.cdi.model.UV4CDIMemoryBlock;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlock;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlockManagement;

@SuppressWarnings("restriction")
public class UV4MemoryManager extends UV4SessionObject implements ICDIMemoryBlockManagement
{
	private final static ICDIMemoryBlock[] NO_MEMORY_BLOCKS = new ICDIMemoryBlock[0];
	/**
	 * Keyed by the evaluated start address, so two expressions that resolve to the same address
	 * share one block.
	 */
	protected Map<BigInteger, UV4CDIMemoryBlock> fMemoryBlocks = new HashMap<BigInteger, UV4CDIMemoryBlock>();

	public UV4MemoryManager(UV4Session session)
	{
		super(session);
	}

	/**
	 * Method createMemoryBlock.
	 * @param expression - expression evaluating to the start address
	 * @param units - memory length in units
	 * @param wordSize
	 * @return ICDIMemoryBlock, or null if the target is not active or the address cannot be evaluated
	 * @see org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlockManagement#createMemoryBlock(String, int, int)
	 */
	@Override
	public ICDIMemoryBlock createMemoryBlock(String expression, int units, int wordSize) throws CDIException
	{
		UV4CDITarget target = getUV4Target();
		if (target == null || !target.isActive()) return null;
		BigInteger address = target.evaluateExpressionToAddress(expression);
		if (address != null) {
			int referenceCount = 1;
			UV4CDIMemoryBlock block = fMemoryBlocks.get(address);
			if (block != null)
			{
				referenceCount = block.incrementReferenceCount();
				// A reused block is enlarged when a larger size is requested and never shrunk, so
				// every holder sees at least its requested length.
				if (block.getLength() < units)
					block.setUnits(units);
				return block;
			}
			block = new UV4CDIMemoryBlock(getUV4Target(), expression, address, units);
			// New blocks start at a count of one; for example two creates at one address give a
			// count of 2, and one removeBlocks call leaves the block in place.
			block.setReferenceCount(referenceCount);
			fMemoryBlocks.put(address, block);
			return block;
		}
		return null;

	}

	@Override
	public ICDIMemoryBlock[] getMemoryBlocks() throws CDIException
	{
		return fMemoryBlocks.values().toArray(NO_MEMORY_BLOCKS);
	}

	@Override
	public void removeAllBlocks() throws CDIException
	{
		// Clears the map regardless of reference counts.
		fMemoryBlocks.clear();
	}

	/**
	 * Method removeBlocks.
	 * @param memoryBlocks
	 * @throws CDIException
	 * @see org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlockManagement#removeBlocks(ICDIMemoryBlock[])
	 */
	@Override
	public void removeBlocks(ICDIMemoryBlock[] memoryBlocks) throws CDIException
	{
		if (memoryBlocks == null || memoryBlocks.length == 0)
			return;
		for (int i = 0; i < memoryBlocks.length; i++)
		{
			BigInteger address = memoryBlocks[i].getStartAddress();
			UV4CDIMemoryBlock block = fMemoryBlocks.get(address);
			if (block != null)
			{
				int referenceCount = block.decrementReferenceCount();
				// Counts below one remove the block; blocks whose address is not in the map are
				// ignored.
				if (referenceCount < 1)
					fMemoryBlocks.remove(address);
			}
		}
	}

	public void updateMemory()
	{
		for (UV4CDIMemoryBlock block : fMemoryBlocks.values())
		{
			try
			{
				// A block that fails to refresh is reported and skipped, so the others are still
				// refreshed.
				block.refresh();
			}
			catch (CDIException e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
