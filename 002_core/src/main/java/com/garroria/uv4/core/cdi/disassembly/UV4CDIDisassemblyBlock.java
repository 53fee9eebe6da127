/*
 * Holds the result of one disassembly read: the source-line groups, the flat list of instructions
 * and the address range they cover. The constructor stores both arrays and then derives the range
 * from the grouped instructions. contains tests a requested range against that span.
 */
package com.garroria.uv4.core.cdi.disassembly;

import com.garroria.uv4.core.cdi.model.UV4CDIObject;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.model.ICDIInstruction;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMixedInstruction;

public class UV4CDIDisassemblyBlock extends UV4CDIObject {

    public static final ICDIMixedInstruction[] NO_MIXED_INSTRUCTIONS = new ICDIMixedInstruction[0];
    public static final ICDIInstruction[] NO_INSTRUCTIONS = new ICDIInstruction[0];

    private ICDIMixedInstruction[] fMixedInstructions = NO_MIXED_INSTRUCTIONS;
    private ICDIInstruction[] fInstructions = NO_INSTRUCTIONS;
    private BigInteger fStartAddress = null;
    private BigInteger fEndAddress = null;

    UV4CDIDisassemblyBlock(UV4CDITarget target, ICDIMixedInstruction[] mixedInstructions, ICDIInstruction[] instructions) {
        super(target);
        fMixedInstructions = mixedInstructions;
        fInstructions = instructions;
        // This must run after fMixedInstructions is assigned, because the range is read only from
        // the grouped instructions and never from fInstructions.
        initializeAddresses();
    }

    public void dispose() {
    }

    public ICDIMixedInstruction[] getMixedInstructions() {
        return fMixedInstructions;
    }

    public ICDIInstruction[] getInstructions() {
        return fInstructions;
    }

    /**
     * Groups with no instructions are skipped. Example: groups holding [0x100, 0x104], [] and
     * [0x108] give a start of 0x100 and an end of 0x108.
     */
    private void initializeAddresses() {
        for (int i = 0; i < fMixedInstructions.length; i++) {
            ICDIInstruction[] instr = fMixedInstructions[i].getInstructions();
            if (instr.length > 0) {
                if (fStartAddress == null) {
                    fStartAddress = instr[0].getAdress();
                }
                fEndAddress = instr[instr.length - 1].getAdress();
            }
        }
    }

    /**
     * A null or zero end address means only the start is checked; otherwise both ends must fall in
     * the span. Example: with a span of 0x100..0x108, a request for 0x104..0x10C returns false
     * because 0x10C lies past the end.
     */
    public boolean contains(BigInteger startAddress, BigInteger endAddress) {
        if (contains(startAddress)) {
            if (endAddress != null && !endAddress.equals(BigInteger.ZERO)) {
                return contains(endAddress);
            }
            return true;
        }
        return false;
    }

    private boolean contains(BigInteger address) {
        // Both bounds are inclusive, and a null address counts as outside.
        if (address != null && address.compareTo(fStartAddress) >= 0 && address.compareTo(fEndAddress) <= 0) {
            return true;
        }
        return false;
    }
}
