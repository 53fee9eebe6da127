/*
 * Turns the target's disassembly text into a block of source-line groups and instructions. Each
 * call to getMixedInstructions or getInstructions reads and parses a new block for the requested
 * range through createBlock. When the target yields no text, the empty shared arrays are returned
 * instead. Parsing walks the text one line at a time: a line starting with 0x becomes an
 * instruction in the current source group and gets file and line info through the wrapper, and any
 * other line opens a new group.
 */
package com.garroria.uv4.core.cdi.disassembly;

import com.garroria.uv4.core.cdi.UV4Session;
import com.garroria.uv4.core.cdi.UV4SessionObject;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;
import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.cdt.debug.core.cdi.CDIException;
import org.eclipse.cdt.debug.core.cdi.model.ICDIDisposable;
import org.eclipse.cdt.debug.core.cdi.model.ICDIInstruction;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMixedInstruction;

public class UV4DisassemblyManager extends UV4SessionObject implements ICDIDisposable {

    UV4CDIDisassemblyBlock fLastBlock;

    public UV4DisassemblyManager(UV4Session session) {
        super(session);
    }

    @Override
    public void dispose() {
        fLastBlock = null;
    }

    public ICDIMixedInstruction[] getMixedInstructions(UV4CDITarget target, BigInteger startAddress, BigInteger endAddress) throws CDIException {

        UV4CDIDisassemblyBlock block = getDisassemblyBlock(target, startAddress, endAddress);
        if (block != null) {
            return block.getMixedInstructions();
        }

        return UV4CDIDisassemblyBlock.NO_MIXED_INSTRUCTIONS;
    }

    public ICDIInstruction[] getInstructions(UV4CDITarget target, BigInteger startAddress, BigInteger endAddress) throws CDIException {
        UV4CDIDisassemblyBlock block = getDisassemblyBlock(target, startAddress, endAddress);
        if (block != null) {
            return block.getInstructions();
        }
        return UV4CDIDisassemblyBlock.NO_INSTRUCTIONS;
    }

    /**
     * Every request reads the target again; no earlier block is reused here.
     */
    private UV4CDIDisassemblyBlock getDisassemblyBlock(UV4CDITarget target, BigInteger startAddress, BigInteger endAddress) throws CDIException {
        return createBlock(target, startAddress, endAddress);
    }

    private UV4CDIDisassemblyBlock createBlock(UV4CDITarget target, BigInteger startAddress, BigInteger endAddress) throws CDIException {
        String buf = target.readDisassembly(startAddress, endAddress);
        UVSCWrapper wrapper = target.getUVSCWrapper();
        // Null or empty text gives null, which both public getters turn into the empty arrays.
        if (buf == null || buf.isEmpty()) {
            return null;
        }
        String[] lines = buf.split("\\n");

        ArrayList<UV4CDIMixedInstruction> srcLines = new ArrayList<UV4CDIMixedInstruction>();
        ArrayList<UV4CDIInstruction> instrLines = new ArrayList<UV4CDIInstruction>();
        UV4CDIMixedInstruction srcLine = null;
        for (int i = 0; i < lines.length; i++) {
            // Each line is trimmed, so indentation and trailing carriage returns do not affect the
            // 0x test or the empty-line skip.
            String s = lines[i].trim();
            if (s.isEmpty()) {
                continue;
            }
            if (s.startsWith("0x")) {
                // An instruction that comes before any source line gets an unnamed group with
                // empty text, so it still has a parent.
                if (srcLine == null) {
                    srcLine = new UV4CDIMixedInstruction(target, ""); //$NON-NLS-1$
                    srcLines.add(srcLine);
                }

                UV4CDIInstruction instruction = srcLine.addInstructionLine(s);

                BigInteger address = instruction.getAdress();
                // Each instruction costs one address lookup through the wrapper, and
                // setFileLineInfo parses the returned record.
                String fileLine = wrapper.AddressToFileLine(address);
                instruction.setFileLineInfo(fileLine);
                instrLines.add(instruction);
            } else {
                srcLine = new UV4CDIMixedInstruction(target, s);

                // a source line without instructions is replaced by the next one
                int lastIndex = srcLines.size() - 1;
                // Example: source lines A and B followed by one instruction leave only B in the
                // list, holding that instruction.
                if (lastIndex >= 0) {
                    UV4CDIMixedInstruction lastSrcLine = srcLines.get(lastIndex);
                    if (!lastSrcLine.hasInstructions()) {
                        srcLines.set(lastIndex, srcLine);
                        continue;
                    }
                }
                srcLines.add(srcLine);
            }
        }

        // Only the last group can still be empty at this point, so dropping it here guarantees
        // that every returned group holds at least one instruction.
        int lastIndex = srcLines.size() - 1;
        if (lastIndex >= 0) {
            UV4CDIMixedInstruction lastSrcLine = srcLines.get(lastIndex);
            if (!lastSrcLine.hasInstructions()) {
                srcLines.remove(lastIndex);
            }
        }

        // instrLines holds the same instructions as the groups, flattened in input order.
        return new UV4CDIDisassemblyBlock(target,
            srcLines.toArray(UV4CDIDisassemblyBlock.NO_MIXED_INSTRUCTIONS),
            instrLines.toArray(UV4CDIDisassemblyBlock.NO_INSTRUCTIONS));

    }

}
