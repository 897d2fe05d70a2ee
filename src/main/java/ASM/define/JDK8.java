package ASM.define;

import ASM.BytecodeStream;
import ASM.classfile.AttributeInfo;
import ASM.classfile.CpInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Class-file structures of Java SE 8 (JVM specification, chapter 4), filled by ClassFileParser.
 * u2 values are kept in short, so values above 32767 read negative unless masked with 0xFFFF.
 */
public class JDK8 {

    /**
     * Tag 1. bytes holds the modified UTF-8 of the class-file format.
     */
    public static class CONSTANT_Utf8_info extends CpInfo {

        public short length;
        public byte[] bytes;

        /**
         * Decodes bytes as DataInputStream.readUTF reads them, after their u2 length.
         */
        public String asString() {
            ByteBuffer buffer = ByteBuffer.allocate(2 + bytes.length).putShort(length).put(bytes);
            try {
                return new DataInputStream(new ByteArrayInputStream(buffer.array())).readUTF();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Tag 3.
     */
    public static class CONSTANT_Integer_info extends CpInfo {

        public int bytes;

    }

    /**
     * Tag 4. bytes holds the IEEE 754 bits of the float.
     */
    public static class CONSTANT_Float_info extends CpInfo {

        public int bytes;

    }

    /**
     * Tag 5. Takes two pool slots; the one after it stays null.
     */
    public static class CONSTANT_Long_info extends CpInfo {

        public int high_bytes;
        public int low_bytes;

    }

    /**
     * Tag 6. Takes two pool slots; the one after it stays null.
     */
    public static class CONSTANT_Double_info extends CpInfo {

        public int high_bytes;
        public int low_bytes;

    }

    /**
     * Tag 7. name_index points at the class's internal name, e.g. "a/b/C".
     */
    public static class CONSTANT_Class_info extends CpInfo {

        public short name_index;

    }

    /**
     * Tag 8.
     */
    public static class CONSTANT_String_info extends CpInfo {

        public short string_index;

    }

    /**
     * Tag 9.
     */
    public static class CONSTANT_Fieldref_info extends CpInfo {

        public short class_index;
        public short name_and_type_index;

    }

    /**
     * Tag 10.
     */
    public static class CONSTANT_Methodref_info extends CpInfo {

        public short class_index;
        public short name_and_type_index;

    }

    /**
     * Tag 11.
     */
    public static class CONSTANT_InterfaceMethodref_info extends CpInfo {

        public short class_index;
        public short name_and_type_index;

    }

    /**
     * Tag 12.
     */
    public static class CONSTANT_NameAndType_info extends CpInfo {

        public short name_index;
        public short descriptor_index;

    }

    /**
     * Tag 15.
     */
    public static class CONSTANT_MethodHandle_info extends CpInfo {

        public byte reference_kind;
        public short reference_index;

    }

    /**
     * Tag 16.
     */
    public static class CONSTANT_MethodType_info extends CpInfo {

        public short descriptor_index;

    }

    /**
     * Tag 18.
     */
    public static class CONSTANT_InvokeDynamic_info extends CpInfo {

        public short bootstrap_method_attr_index;
        public short name_and_type_index;

    }

    /**
     * One entry of a Code attribute's exception_table. The pcs are offsets in code.
     */
    public static class ExceptionTableEntry {

        public short start_pc;
        public short end_pc;
        public short handler_pc;
        public short catch_type;

    }

    /**
     * The Code attribute of a method. info still holds its raw bytes.
     */
    public static class CodeAttribute extends AttributeInfo {

        public short max_stack;
        public short max_locals;
        public int code_length;
        public byte[] code;
        public short exception_table_length;
        public ExceptionTableEntry[] exception_table;
        public short attributes_count;
        public AttributeInfo[] attributes;

        /**
         * True when both arrays hold the same number of instructions with the same opcode at each
         * position. Operands are not compared, as pool indexes differ between classes and builds.
         */
        public boolean compareOpcodes(byte[] otherCode) {
            BytecodeStream stream = new BytecodeStream(code);
            BytecodeStream other = new BytecodeStream(otherCode);
            boolean more;
            while ((more = stream.next()) == other.next()) {
                if (!more) {
                    return true;
                }
                if (stream.getOpcode() != other.getOpcode()) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Byte offset in code of the instruction with that ordinal, counted as
         * BytecodeStream.getOpIndex counts it. Returns -1 when code has fewer instructions.
         */
        public int getOffsetByOpIndex(int opIndex) {
            BytecodeStream stream = new BytecodeStream(code);
            while (stream.next()) {
                if (stream.getOpIndex() == opIndex) {
                    return stream.getOffset();
                }
            }
            return -1;
        }
    }
}
