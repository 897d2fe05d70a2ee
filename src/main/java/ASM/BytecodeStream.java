package ASM;

import ASM.define.Opcode;

import java.nio.ByteBuffer;

/**
 * Walks one Code array an instruction at a time. It starts before the first instruction, so the
 * first next() moves to ordinal 0 at offset 0.
 */
public class BytecodeStream {

    private final ByteBuffer code;
    private int offset;
    private int nextOffset;
    private int opIndex = -1;
    private Opcode opcode;

    public BytecodeStream(byte[] code) {
        this.code = ByteBuffer.wrap(code);
    }

    /**
     * Moves to the next instruction. Returns false after the last one.
     */
    public boolean next() {
        if (nextOffset >= code.limit()) {
            return false;
        }
        offset = nextOffset;
        opIndex++;
        opcode = Opcode.get(code.get(offset) & 0xFF);
        nextOffset = offset + length();
        return true;
    }

    /**
     * Size of the current instruction. Opcode.len gives it but for the three marked 0 there.
     */
    private int length() {
        // Switch operands start at the first multiple of 4, counted from the start of the code,
        // after the opcode.
        int operands = (offset + 4) & ~3;
        switch (opcode) {
            case _tableswitch:
                // default, low, high, then high - low + 1 jump offsets.
                int low = code.getInt(operands + 4);
                int high = code.getInt(operands + 8);
                return operands + 12 + (high - low + 1) * 4 - offset;
            case _lookupswitch:
                // default, npairs, then npairs match-offset pairs.
                return operands + 8 + code.getInt(operands + 4) * 8 - offset;
            case _wide:
                return code.get(offset + 1) == (byte) Opcode._iinc.code ? 6 : 4;
            default:
                return opcode.len;
        }
    }

    /**
     * True when the current instruction is op and the two bytes after its opcode, read as a
     * big-endian short, equal index.
     */
    public boolean equals(Opcode op, short index) {
        return opcode == op && code.getShort(offset + 1) == index;
    }

    /**
     * Ordinal of the current instruction, 0 for the first.
     */
    public int getOpIndex() {
        return opIndex;
    }

    /**
     * Byte offset of the current instruction in the code.
     */
    public int getOffset() {
        return offset;
    }

    public Opcode getOpcode() {
        return opcode;
    }
}
