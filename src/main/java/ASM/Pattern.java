/*
 * Builds and applies bytecode fingerprints that locate a field, method or class reference by the
 * code that uses it rather than by name. The Create methods scan one jar, looking at each class
 * whose constant pool refers to the target and walking every method's instructions. When an
 * instruction uses that reference and the method's code matches no other method in the jar, they
 * keep that code plus the instruction's position. findPattern later runs against another jar,
 * finds the method matching the stored code and reads the name referenced at that position.
 * Patterns are saved to and read from JSON files through Gson.
 */
package ASM;

import ASM.classfile.InstanceKlass;
import ASM.classfile.MethodInfo;
import ASM.define.JDK8;
import ASM.define.Opcode;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

public class Pattern implements Serializable {

    public PatternType type;
    /**
     * Full code array of the method the pattern was taken from, matched against other methods
     * through CodeAttribute.compareOpcodes.
     */
    public byte[] codePattern;
    /**
     * Instruction position as given by BytecodeStream.getOpIndex, turned back into a byte offset
     * by getOffsetByOpIndex in findPattern; the two-argument constructor sets -1.
     */
    public int opIndex;

    public enum PatternType {
        Field, Method, Class
    }

    public Pattern(PatternType type, byte[] codePattern, int opIndex) {
        this.type = type;
        this.codePattern = codePattern;
        this.opIndex = opIndex;
    }

    public Pattern(PatternType type, byte[] codePattern) {
        this.type = type;
        this.codePattern = codePattern;
        this.opIndex = -1;
    }

    /**
     * Returns the first pattern whose method reads or writes the field through getfield or
     * putfield and is unique in the jar, or null if there is none. Classes are visited in the
     * set's iteration order, not in jar order.
     */
    public static Pattern CreateFieldPattern(Jar jar, String className, String fieldName) throws Exception {
        for (String jarClassName : jar.classNames) {
            InstanceKlass klass = new ClassFileParser(jar.getClassBytes(jarClassName)).getParsedKlass();

            // 0 means this class's pool has no Fieldref to the target, so the class is skipped.
            int fieldRefIndex = klass.cp.getFieldRefIndex(className, fieldName);
            if (fieldRefIndex == 0) {
                continue;
            }

            for (int i = 0; i < klass.methods.length; i++) {
                MethodInfo method = klass.methods[i];
                JDK8.CodeAttribute codeAttribute = method.getCodeAttribute();
                if (codeAttribute == null) continue;

                BytecodeStream bytecodeStream = new BytecodeStream(codeAttribute.code);
                while (bytecodeStream.next()) {
                    if (bytecodeStream.equals(Opcode._putfield, (short) fieldRefIndex)
                            || bytecodeStream.equals(Opcode._getfield, (short) fieldRefIndex)) {

                        System.out.println("classHasPutField: " + jarClassName +
                                " Method: " + klass.cp.getUTF8(method.descriptor_index).asString() +
                                " Unique: " + isCodePatternUnique(jar, codeAttribute.code));

                        // A method that uses the field but whose code also matches another method
                        // cannot identify it, so break abandons the rest of this method and moves
                        // on to the next one.
                        if (isCodePatternUnique(jar, codeAttribute.code)) {
                            return new Pattern(PatternType.Field, codeAttribute.code, bytecodeStream.getOpIndex());

                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as CreateFieldPattern, but for a Methodref matching class, name and descriptor,
     * accepted at any of the five invoke opcodes.
     */
    public static Pattern CreateMethodPattern(Jar jar, String className, String methodName, String signature) throws Exception {
        for (String jarClassName : jar.classNames) {
            InstanceKlass klass = new ClassFileParser(jar.getClassBytes(jarClassName)).getParsedKlass();

            int methodRefIndex = klass.cp.getMethodRefIndex(className, methodName, signature);
            if (methodRefIndex == 0) {
                continue;
            }

            for (int i = 0; i < klass.methods.length; i++) {
                MethodInfo method = klass.methods[i];
                JDK8.CodeAttribute codeAttribute = method.getCodeAttribute();
                if (codeAttribute == null) continue;

                BytecodeStream bytecodeStream = new BytecodeStream(codeAttribute.code);
                while (bytecodeStream.next()) {
                    if (bytecodeStream.equals(Opcode._invokedynamic, (short) methodRefIndex)
                            || bytecodeStream.equals(Opcode._invokevirtual, (short) methodRefIndex)
                            || bytecodeStream.equals(Opcode._invokespecial, (short) methodRefIndex)
                            || bytecodeStream.equals(Opcode._invokestatic, (short) methodRefIndex)
                            || bytecodeStream.equals(Opcode._invokeinterface, (short) methodRefIndex)) {

                        System.out.println("classHasPutField: " + jarClassName +
                                " Method: " + klass.cp.getUTF8(method.name_index).asString() + " " + klass.cp.getUTF8(method.descriptor_index).asString() +
                                " Unique: " + isCodePatternUnique(jar, codeAttribute.code));

                        if (isCodePatternUnique(jar, codeAttribute.code)) {
                            return new Pattern(PatternType.Method, codeAttribute.code, bytecodeStream.getOpIndex());

                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fingerprints a class through any Methodref owned by className, so findPattern later yields
     * the owning class name rather than a member name.
     */
    public static Pattern CreateClassPattern(Jar jar, String className) throws Exception {
        for (String jarClassName : jar.classNames) {
            InstanceKlass klass = new ClassFileParser(jar.getClassBytes(jarClassName)).getParsedKlass();

            System.out.println(jarClassName);

            ArrayList<Integer> methodRefsIndexes = klass.cp.getMethodRefsIndexesByClass(className);
            if (methodRefsIndexes.isEmpty()) {
                continue;
            }
            System.out.println(jarClassName + " " + methodRefsIndexes.size());
            for (int i = 0; i < klass.methods.length; i++) {
                MethodInfo method = klass.methods[i];
                JDK8.CodeAttribute codeAttribute = method.getCodeAttribute();
                if (codeAttribute == null) continue;

                BytecodeStream bytecodeStream = new BytecodeStream(codeAttribute.code);
                while (bytecodeStream.next()) {
                    // Every ref index to the class is tried against the current instruction.
                    for (int methodRefIndex : methodRefsIndexes) {
                        if (bytecodeStream.equals(Opcode._invokedynamic, (short) methodRefIndex)
                                || bytecodeStream.equals(Opcode._invokevirtual, (short) methodRefIndex)
                                || bytecodeStream.equals(Opcode._invokespecial, (short) methodRefIndex)
                                || bytecodeStream.equals(Opcode._invokestatic, (short) methodRefIndex)
                                || bytecodeStream.equals(Opcode._invokeinterface, (short) methodRefIndex)) {

                            System.out.println("classHasPutField: " + jarClassName +
                                    " Method: " + klass.cp.getUTF8(method.name_index).asString() + " " + klass.cp.getUTF8(method.descriptor_index).asString() +
                                    " Unique: " + isCodePatternUnique(jar, codeAttribute.code));

                            if (isCodePatternUnique(jar, codeAttribute.code)) {
                                return new Pattern(PatternType.Class, codeAttribute.code, bytecodeStream.getOpIndex());

                            } else {
                                // This break leaves only the loop over ref indexes. The while loop
                                // goes on with the next instruction of the same method, which may
                                // match again and repeat the uniqueness scan.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses every class in the jar and counts the methods whose code matches codePattern. Exactly
     * one match returns true, so zero matches and two or more both give false. Each call reparses
     * the whole jar.
     */
    public static boolean isCodePatternUnique(Jar jar, byte[] codePattern) throws Exception {
        int count = 0;
        for (String className : jar.classNames) {
            InstanceKlass klass = ClassFileParser.parse(jar.getClassBytes(className));

            for (MethodInfo method : klass.methods) {
                JDK8.CodeAttribute codeAttribute = method.getCodeAttribute();
                if (codeAttribute != null && codeAttribute.compareOpcodes(codePattern)) {
                    count++;
                }
            }
        }
        return count == 1;
    }

    /**
     * Finds the first method in the jar whose code matches codePattern and resolves the reference
     * at opIndex to a name; returns null when no method matches.
     */
    public String findPattern(Jar jar) throws Exception {
        for (String className : jar.classNames) {
            InstanceKlass klass = ClassFileParser.parse(jar.getClassBytes(className));

            for (MethodInfo method : klass.methods) {
                JDK8.CodeAttribute codeAttribute = method.getCodeAttribute();
                if (codeAttribute != null && codeAttribute.compareOpcodes(codePattern)) {
                    // The byte offset of the marked instruction plus one skips its opcode byte and
                    // lands on the two-byte constant pool index that follows it.
                    int offset = codeAttribute.getOffsetByOpIndex(opIndex) + 1;
                    // Masking makes the index unsigned: bytes 0xFF 0xFE read as short -2 and
                    // become 65534.
                    int index = ByteBuffer.wrap(codeAttribute.code).getShort(offset) & 0xFFFF;

                    // Field gives the field name, Method gives the method name and Class gives the
                    // internal name of the class that owns the Methodref.
                    switch (type) {
                        case Field:
                            JDK8.CONSTANT_Fieldref_info ref = klass.cp.getFieldref(index);
                            JDK8.CONSTANT_NameAndType_info nameAndType = klass.cp.getNameAndType(ref.name_and_type_index);
                            return klass.cp.getUTF8(nameAndType.name_index).asString();
                        case Method:
                            JDK8.CONSTANT_Methodref_info methodref = klass.cp.getMethodref(index);
                            nameAndType = klass.cp.getNameAndType(methodref.name_and_type_index);
                            return klass.cp.getUTF8(nameAndType.name_index).asString();
                        case Class:
                            methodref = klass.cp.getMethodref(index);
                            JDK8.CONSTANT_Class_info classInfo = klass.cp.getClass(methodref.class_index);
                            return klass.cp.getUTF8(classInfo.name_index).asString();
                    }
                }
            }
        }
        return null;
    }

    public void writePatternToFile(File file) throws IOException {
        // Gson writes the public fields, with type as its enum name and codePattern as a JSON
        // array of numbers.
        Files.write(file.toPath(), (new Gson().toJson(this)).getBytes());
    }

    public static Pattern readPatternFromFile(File file) throws IOException {
        String str = new String(Files.readAllBytes(file.toPath()));
        // Reading expects the same field layout that writePatternToFile produced.
        return new Gson().fromJson(str, Pattern.class);
    }
}
