/*
 * Parses one disassembly text line into an instruction: the leading address, the opcode, its
 * arguments and the whole text after the address. Function name, file name and line number keep
 * their defaults until setFileLineInfo is given a pipe-separated record. The offset is always 0.
 */
package com.garroria.uv4.core.cdi.disassembly;

import com.garroria.uv4.core.cdi.model.UV4CDIObject;
import com.garroria.uv4.core.cdi.model.UV4CDITarget;

import java.math.BigInteger;

import org.eclipse.cdt.debug.core.cdi.model.ICDIInstruction;

public class UV4CDIInstruction extends UV4CDIObject implements ICDIInstruction {

    private static final String EMPTY_STRING = new String(""); //$NON-NLS-1$

    private BigInteger fAddress = BigInteger.ZERO;
    private String fFunctionName = EMPTY_STRING;
    private String fArguments = EMPTY_STRING;
    private String fOpcode = EMPTY_STRING;
    private String fInstructionText = EMPTY_STRING;

    private String fFileName = EMPTY_STRING;
    private int fLineNumber = 0;

    public UV4CDIInstruction(UV4CDITarget target, String line) {
        super(target);

        // instruction text: everything after the address
        String[] twoFields = line.split("\\s+", 2);
        // If the line has only one field, the whole trimmed line serves as the instruction text.
        if (twoFields.length > 1) {
            fInstructionText = twoFields[1].trim();
        } else {
            fInstructionText = line.trim();
        }

        // address
        String[] fields = line.split("\\s+");
        if (fields.length > 0) {
            String pc = fields[0].trim();
            // Long.decode reads a 0x prefix as hexadecimal. It throws NumberFormatException when
            // the field is not a number or does not fit in a long.
            long value = Long.decode(pc);
            fAddress = BigInteger.valueOf(value);
        } else {
            fAddress = BigInteger.ZERO;
        }

        // opcode
        if (fields.length > 1) {
            fOpcode = fields[1].trim();
            // The opcode is looked for after the address field, which may hold the same text.
            int pos = line.indexOf(fOpcode, fields[0].length());
            // The text from the opcode onward, with the first occurrence of the opcode removed,
            // leaves the arguments. Example: "0x08000100 MOV R0, #1" gives opcode "MOV", arguments
            // "R0, #1" and instruction text "MOV R0, #1".
            fArguments = line.substring(pos);
            fArguments = fArguments.replaceFirst(fOpcode, "").trim();
        }
    }

    @Override
    public BigInteger getAdress() {
        return fAddress;
    }

    @Override
    public String getArgs() {
        return fArguments;
    }

    @Override
    public String getFuntionName() {
        return fFunctionName;
    }

    @Override
    public String getInstruction() {
        return fInstructionText;
    }

    @Override
    public long getOffset() {
        return 0;
    }

    @Override
    public String getOpcode() {
        return fOpcode;
    }

    /**
     * A limit of -1 keeps trailing empty fields. The first field is ignored, and fields one to
     * three are the function, file and line. Example: "a|main|main.c|42" sets main, main.c and 42.
     * With fewer than three fields nothing changes. An empty file name or a missing fourth field
     * leaves the line at 0. A non-numeric fourth field throws NumberFormatException.
     */
    public void setFileLineInfo(String fileLine) {
        if (fileLine.isEmpty()) {
            return;
        }
        String[] strings = fileLine.split("\\|", -1);
        if (strings.length < 3) {
            return;
        }
        fFunctionName = strings[1];
        fFileName = strings[2];
        if (fFileName.isEmpty() || strings.length < 4) {
            return;
        }
        fLineNumber = Integer.parseInt(strings[3]);
    }

    public int getLineNumber() {
        return fLineNumber;
    }

    public String getFileName() {
        return fFileName;
    }
}
