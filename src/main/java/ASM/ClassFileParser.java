/*
 * Parses a class file in one forward pass over a single ByteBuffer, so each read depends on every
 * earlier read having consumed exactly its field's bytes. The constructor does all the work and
 * getParsedKlass only hands back the result. The constant pool is stored in klass before fields
 * and methods are read, because parseAttributes looks up each attribute's name in klass.cp to spot
 * "Code". Each Code attribute is parsed again from its own copied bytes, and its nested attributes
 * recurse through parseAttributes. u2 counts stay signed shorts and are masked with 0xFFFF only
 * when sizing arrays.
 */
package ASM;

import ASM.classfile.AttributeInfo;
import ASM.classfile.ConstantPool;
import ASM.classfile.CpInfo;
import ASM.classfile.FieldInfo;
import ASM.classfile.InstanceKlass;
import ASM.classfile.MethodInfo;
import ASM.define.JDK8;

import java.nio.ByteBuffer;

/**
 * Parses the bytes of one class file into an InstanceKlass, every part in file order (JVM
 * specification, chapter 4). The bytes are read through a read-only buffer and copied where kept,
 * so the array handed in, the jar's own, is never written.
 */
public class ClassFileParser {

    /**
     * Filled by the constructor and also read by parseAttributes, which needs klass.cp to be set
     * first.
     */
    private final InstanceKlass klass = new InstanceKlass();

    public ClassFileParser(byte[] classBytes) {
        ByteBuffer in = ByteBuffer.wrap(classBytes).asReadOnlyBuffer();
        // ByteBuffer reads big-endian by default, which is the byte order of the class-file
        // format. A buffer that ends early makes these gets throw BufferUnderflowException.
        klass.magic = in.getInt();
        klass.minor_version = in.getShort();
        klass.major_version = in.getShort();
        // constant_pool_count is one more than the number of slots used, counting slot 0. With a
        // count of 2, the array has length 2 and the loop reads one entry, into index 1.
        klass.constant_pool_count = in.getShort();
        // Slot 0 is unused, and the slot after each Long and Double stays null.
        CpInfo[] constant_pool = new CpInfo[klass.constant_pool_count & 0xFFFF];
        for (int i = 1; i < constant_pool.length; i++) {
            constant_pool[i] = parseCpInfo(in);
            // For example, a Long read into slot 4 moves i to 5 here, the loop's i++ makes it 6,
            // and the next entry lands in slot 6.
            if (constant_pool[i] instanceof JDK8.CONSTANT_Long_info
                    || constant_pool[i] instanceof JDK8.CONSTANT_Double_info) {
                i++;
            }
        }
        // Must come before any parseAttributes call, since attribute names are resolved through
        // this pool.
        klass.cp = new ConstantPool(constant_pool);
        klass.access_flags = in.getShort();
        klass.this_class = in.getShort();
        klass.super_class = in.getShort();
        klass.interfaces_count = in.getShort();
        // Masking keeps a count above 32767 positive: 0x8000 reads as -32768 but sizes the array
        // as 32768.
        klass.interfaces = new short[klass.interfaces_count & 0xFFFF];
        for (int i = 0; i < klass.interfaces.length; i++) {
            klass.interfaces[i] = in.getShort();
        }
        klass.fields_count = in.getShort();
        klass.fields = new FieldInfo[klass.fields_count & 0xFFFF];
        for (int i = 0; i < klass.fields.length; i++) {
            FieldInfo field = new FieldInfo();
            field.access_flags = in.getShort();
            field.name_index = in.getShort();
            field.descriptor_index = in.getShort();
            field.attributes_count = in.getShort();
            // Field attributes are consumed here, so the buffer sits at the next field when the
            // loop goes on.
            field.attributes = parseAttributes(in, field.attributes_count);
            klass.fields[i] = field;
        }
        klass.methods_count = in.getShort();
        klass.methods = new MethodInfo[klass.methods_count & 0xFFFF];
        for (int i = 0; i < klass.methods.length; i++) {
            MethodInfo method = new MethodInfo();
            method.access_flags = in.getShort();
            method.name_index = in.getShort();
            method.descriptor_index = in.getShort();
            method.attributes_count = in.getShort();
            // Any Code attribute of the method is filled in here, through parseAttributes and
            // parseCode.
            method.attributes = parseAttributes(in, method.attributes_count);
            klass.methods[i] = method;
        }
        klass.attributes_count = in.getShort();
        // Last structure of the file; bytes after it are not read.
        klass.attributes = parseAttributes(in, klass.attributes_count);
    }

    /**
     * Same as building a parser and calling getParsedKlass.
     */
    public static InstanceKlass parse(byte[] classBytes) {
        return new ClassFileParser(classBytes).getParsedKlass();
    }

    public InstanceKlass getParsedKlass() {
        return klass;
    }

    /**
     * One cp_info. A tag outside the Java SE 8 set throws.
     */
    private static CpInfo parseCpInfo(ByteBuffer in) {
        // The tag is a signed byte; every tag handled below is positive.
        byte tag = in.get();
        CpInfo info;
        switch (tag) {
            case 1:
                JDK8.CONSTANT_Utf8_info utf8 = new JDK8.CONSTANT_Utf8_info();
                utf8.length = in.getShort();
                // length counts bytes, not characters, so exactly that many bytes are copied.
                utf8.bytes = new byte[utf8.length & 0xFFFF];
                in.get(utf8.bytes);
                info = utf8;
                break;
            case 3:
                JDK8.CONSTANT_Integer_info integer = new JDK8.CONSTANT_Integer_info();
                integer.bytes = in.getInt();
                info = integer;
                break;
            case 4:
                JDK8.CONSTANT_Float_info floatInfo = new JDK8.CONSTANT_Float_info();
                floatInfo.bytes = in.getInt();
                info = floatInfo;
                break;
            case 5:
                JDK8.CONSTANT_Long_info longInfo = new JDK8.CONSTANT_Long_info();
                // The 64-bit value is split into two ints in file order; a caller rebuilds it as
                // high << 32 | low & 0xFFFFFFFFL.
                longInfo.high_bytes = in.getInt();
                longInfo.low_bytes = in.getInt();
                info = longInfo;
                break;
            case 6:
                JDK8.CONSTANT_Double_info doubleInfo = new JDK8.CONSTANT_Double_info();
                doubleInfo.high_bytes = in.getInt();
                doubleInfo.low_bytes = in.getInt();
                info = doubleInfo;
                break;
            case 7:
                JDK8.CONSTANT_Class_info classInfo = new JDK8.CONSTANT_Class_info();
                classInfo.name_index = in.getShort();
                info = classInfo;
                break;
            case 8:
                JDK8.CONSTANT_String_info string = new JDK8.CONSTANT_String_info();
                string.string_index = in.getShort();
                info = string;
                break;
            case 9:
                JDK8.CONSTANT_Fieldref_info fieldref = new JDK8.CONSTANT_Fieldref_info();
                fieldref.class_index = in.getShort();
                fieldref.name_and_type_index = in.getShort();
                info = fieldref;
                break;
            case 10:
                JDK8.CONSTANT_Methodref_info methodref = new JDK8.CONSTANT_Methodref_info();
                methodref.class_index = in.getShort();
                methodref.name_and_type_index = in.getShort();
                info = methodref;
                break;
            case 11:
                JDK8.CONSTANT_InterfaceMethodref_info interfaceMethodref = new JDK8.CONSTANT_InterfaceMethodref_info();
                interfaceMethodref.class_index = in.getShort();
                interfaceMethodref.name_and_type_index = in.getShort();
                info = interfaceMethodref;
                break;
            case 12:
                JDK8.CONSTANT_NameAndType_info nameAndType = new JDK8.CONSTANT_NameAndType_info();
                nameAndType.name_index = in.getShort();
                nameAndType.descriptor_index = in.getShort();
                info = nameAndType;
                break;
            case 15:
                JDK8.CONSTANT_MethodHandle_info methodHandle = new JDK8.CONSTANT_MethodHandle_info();
                // reference_kind is a single byte, unlike the u2 fields around it.
                methodHandle.reference_kind = in.get();
                methodHandle.reference_index = in.getShort();
                info = methodHandle;
                break;
            case 16:
                JDK8.CONSTANT_MethodType_info methodType = new JDK8.CONSTANT_MethodType_info();
                methodType.descriptor_index = in.getShort();
                info = methodType;
                break;
            case 18:
                JDK8.CONSTANT_InvokeDynamic_info invokeDynamic = new JDK8.CONSTANT_InvokeDynamic_info();
                invokeDynamic.bootstrap_method_attr_index = in.getShort();
                invokeDynamic.name_and_type_index = in.getShort();
                info = invokeDynamic;
                break;
            default:
                // The message carries the tag's value, e.g. "Unknown constant pool tag 19".
                throw new IllegalArgumentException("Unknown constant pool tag " + tag);
        }
        // Set once here, after the switch, since every case leaves its object in info.
        info.tag = tag;
        return info;
    }

    /**
     * attributes_count attribute_info structures. One named "Code" becomes a JDK8.CodeAttribute
     * with its parts filled; any other keeps only its raw bytes.
     */
    private AttributeInfo[] parseAttributes(ByteBuffer in, short attributes_count) {
        // Also called with the count of a Code attribute's nested attributes, reading from that
        // attribute's own buffer.
        AttributeInfo[] attributes = new AttributeInfo[attributes_count & 0xFFFF];
        for (int i = 0; i < attributes.length; i++) {
            short attribute_name_index = in.getShort();
            // The name is matched exactly, so a name index has to point at a Utf8 entry of the
            // pool already built.
            boolean isCode = klass.cp.getUTF8(attribute_name_index & 0xFFFF).asString().equals("Code");
            AttributeInfo attribute = isCode ? new JDK8.CodeAttribute() : new AttributeInfo();
            attribute.attribute_name_index = attribute_name_index;
            attribute.attribute_length = in.getInt();
            attribute.info = new byte[attribute.attribute_length];
            // Copying the whole body moves the outer buffer past the attribute, so the next
            // attribute is read from the right place however parseCode goes.
            in.get(attribute.info);
            if (isCode) {
                // A new buffer over the copied bytes lets parseCode read at its own position
                // without moving the outer buffer.
                parseCode(ByteBuffer.wrap(attribute.info), (JDK8.CodeAttribute) attribute);
            }
            attributes[i] = attribute;
        }
        return attributes;
    }

    /**
     * Reads the Code body in file order: stack and locals sizes, the bytecode, the exception
     * table, then nested attributes.
     */
    private void parseCode(ByteBuffer in, JDK8.CodeAttribute code) {
        code.max_stack = in.getShort();
        code.max_locals = in.getShort();
        code.code_length = in.getInt();
        // The bytecode is copied into its own array, which BytecodeStream and CodeAttribute's
        // methods then walk.
        code.code = new byte[code.code_length];
        in.get(code.code);
        code.exception_table_length = in.getShort();
        code.exception_table = new JDK8.ExceptionTableEntry[code.exception_table_length & 0xFFFF];
        for (int i = 0; i < code.exception_table.length; i++) {
            JDK8.ExceptionTableEntry entry = new JDK8.ExceptionTableEntry();
            entry.start_pc = in.getShort();
            entry.end_pc = in.getShort();
            entry.handler_pc = in.getShort();
            entry.catch_type = in.getShort();
            code.exception_table[i] = entry;
        }
        code.attributes_count = in.getShort();
        // Nested attributes go through the same Code check and raw-byte copy as top-level ones.
        code.attributes = parseAttributes(in, code.attributes_count);
    }
}
