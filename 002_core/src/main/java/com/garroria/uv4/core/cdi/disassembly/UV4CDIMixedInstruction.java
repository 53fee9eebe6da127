/*
 * Groups the instructions generated from one source line. It keeps the source text, with a newline
 * appended, for toString, and holds a list of instructions that it builds itself from raw lines.
 * The file name and line number come from the first instruction added; they are "" and 0 while the
 * list is empty.
 */
package com.garroria.uv4.core.cdi.disassembly;

import com.garroria.uv4.core.cdi.model.UV4CDIObject;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import java.util.ArrayList;

import org.eclipse.cdt.debug.core.cdi.model.ICDIInstruction;
import org.eclipse.cdt.debug.core.cdi.model.ICDIMixedInstruction;

public class UV4CDIMixedInstruction extends UV4CDIObject implements ICDIMixedInstruction {

    private static final ICDIInstruction[] NO_INSTRUCTIONS = new ICDIInstruction[0];

    private String fText;
    private ArrayList<UV4CDIInstruction> fInstructions = new ArrayList<UV4CDIInstruction>();

    public UV4CDIMixedInstruction(UV4CDITarget target, String text) {
        super(target);
        // String.valueOf turns a null text into "null" instead of failing.
        fText = new StringBuilder(String.valueOf(text)).append('\n').toString();
    }

    @Override
    public String getFileName() {
        if (fInstructions.isEmpty()) {
            return ""; //$NON-NLS-1$
        }
        return fInstructions.get(0).getFileName();
    }

    @Override
    public ICDIInstruction[] getInstructions() {
        // Callers get an array, never the list itself, so they cannot add to or remove from this
        // group through the result.
        return fInstructions.toArray(NO_INSTRUCTIONS);
    }

    public boolean hasInstructions() {
        return !fInstructions.isEmpty();
    }

    @Override
    public int getLineNumber() {
        if (fInstructions.isEmpty()) {
            return 0;
        }
        return fInstructions.get(0).getLineNumber();
    }

    @Override
    public String toString() {
        return fText;
    }

    /**
     * Parses the line using this group's target and appends it. The instruction is returned so the
     * caller can attach file and line info to it.
     */
    public UV4CDIInstruction addInstructionLine(String line) {
        UV4CDIInstruction instruction = new UV4CDIInstruction(getUV4Target(), line);
        fInstructions.add(instruction);
        return instruction;
    }
}
