/*
 * Stand-in for CDT's org.eclipse.cdt.debug.core.cdi.model.ICDIMemoryBlockManagement:
 * only the members the UV4 plug-ins use.
 */
package org.eclipse.cdt.debug.core.cdi.model;

import org.eclipse.cdt.debug.core.cdi.CDIException;

public interface ICDIMemoryBlockManagement {
	ICDIMemoryBlock createMemoryBlock(String expression, int units, int wordSize) throws CDIException;
	ICDIMemoryBlock[] getMemoryBlocks() throws CDIException;
	void removeAllBlocks() throws CDIException;
	void removeBlocks(ICDIMemoryBlock[] memoryBlocks) throws CDIException;
}
