/*
 * Wraps the parsed constant pool array, giving typed access to its entries and searches for field
 * and method references by name. The typed getters cast the slot at the index without checking its
 * tag, so the caller must know the entry kind, and a wrong kind throws ClassCastException. The
 * three searches start at slot 1 and skip empty slots. They resolve each reference's Class and
 * NameAndType entries to UTF-8 strings and compare them with the given names, which must use the
 * class file's internal form such as java/lang/String.
 */
package ASM.classfile;

import ASM.define.JDK8;

import java.util.ArrayList;

public class ConstantPool {

    private final CpInfo[] cp;

    public ConstantPool(CpInfo[] constant_pool) {
        this.cp = constant_pool;
    }

    /**
     * Returns the backing array itself, so changes made through it show in this pool.
     */
    public CpInfo[] getBuffer() {
        return cp;
    }

    public int length() {
        return cp.length;
    }

    /**
     * The index must lie in 0..length()-1 and point to a filled slot, or this throws.
     */
    public int getTag(int index) {
        return cp[index].tag;
    }

    public JDK8.CONSTANT_Utf8_info getUTF8(int index) {
        return (JDK8.CONSTANT_Utf8_info) cp[index];
    }

    public JDK8.CONSTANT_Class_info getClass(int index) {
        return (JDK8.CONSTANT_Class_info) cp[index];
    }

    public JDK8.CONSTANT_Fieldref_info getFieldref(int index) {
        return (JDK8.CONSTANT_Fieldref_info) cp[index];
    }

    public JDK8.CONSTANT_Methodref_info getMethodref(int index) {
        return (JDK8.CONSTANT_Methodref_info) cp[index];
    }

    public JDK8.CONSTANT_InterfaceMethodref_info getInterfaceMethodref(int index) {
        return (JDK8.CONSTANT_InterfaceMethodref_info) cp[index];
    }

    public JDK8.CONSTANT_String_info getString(int index) {
        return (JDK8.CONSTANT_String_info) cp[index];
    }

    public JDK8.CONSTANT_Integer_info getIntager(int index) {
        return (JDK8.CONSTANT_Integer_info) cp[index];
    }

    public JDK8.CONSTANT_Float_info getFloat(int index) {
        return (JDK8.CONSTANT_Float_info) cp[index];
    }

    public JDK8.CONSTANT_Long_info getLong(int index) {
        return (JDK8.CONSTANT_Long_info) cp[index];
    }

    public JDK8.CONSTANT_Double_info getDouble(int index) {
        return (JDK8.CONSTANT_Double_info) cp[index];
    }

    public JDK8.CONSTANT_NameAndType_info getNameAndType(int index) {
        return (JDK8.CONSTANT_NameAndType_info) cp[index];
    }

    public JDK8.CONSTANT_MethodHandle_info getMethodHandle(int index) {
        return (JDK8.CONSTANT_MethodHandle_info) cp[index];
    }

    public JDK8.CONSTANT_MethodType_info getMethodType(int index) {
        return (JDK8.CONSTANT_MethodType_info) cp[index];
    }

    public JDK8.CONSTANT_InvokeDynamic_info getInvokeDynamic(int index) {
        return (JDK8.CONSTANT_InvokeDynamic_info) cp[index];
    }

    /**
     * Matches owner class and field name only, not the field's type, and returns the first such
     * Fieldref (tag 9) index. 0 means none, since slot 0 is never a valid pool entry.
     */
    public int getFieldRefIndex(String fieldClass, String fieldName) {
        for (int i = 1; i < cp.length; i++) {
            CpInfo info = cp[i];
            if (info == null || info.tag != 9) {
                continue;
            }
            JDK8.CONSTANT_Fieldref_info ref = (JDK8.CONSTANT_Fieldref_info) info;
            String refClass = this.getUTF8(this.getClass(ref.class_index).name_index).asString();
            if (refClass.equals(fieldClass)) {
                JDK8.CONSTANT_NameAndType_info nameAndType = this.getNameAndType(ref.name_and_type_index);
                String name = this.getUTF8(nameAndType.name_index).asString();
                if (name.equals(fieldName)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Also requires the descriptor, e.g. "(I)V" for a method taking an int and returning void.
     * Only tag 10 entries are checked, so interface method refs (tag 11) are never returned.
     */
    public int getMethodRefIndex(String methodClass, String methodName, String signature) {
        for (int i = 1; i < cp.length; i++) {
            CpInfo info = cp[i];
            if (info == null || info.tag != 10) {
                continue;
            }
            JDK8.CONSTANT_Methodref_info ref = (JDK8.CONSTANT_Methodref_info) info;
            String refClass = this.getUTF8(this.getClass(ref.class_index).name_index).asString();
            if (refClass.equals(methodClass)) {
                JDK8.CONSTANT_NameAndType_info nameAndType = this.getNameAndType(ref.name_and_type_index);
                String name = this.getUTF8(nameAndType.name_index).asString();
                String sig = this.getUTF8(nameAndType.descriptor_index).asString();
                if (name.equals(methodName) && sig.equals(signature)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Collects every Methodref owned by targetClass in ascending index order; an empty list means
     * none, which callers use to skip the class.
     */
    public ArrayList<Integer> getMethodRefsIndexesByClass(String targetClass) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 1; i < cp.length; i++) {
            CpInfo info = cp[i];
            if (info == null || info.tag != 10) {
                continue;
            }
            JDK8.CONSTANT_Methodref_info ref = (JDK8.CONSTANT_Methodref_info) info;
            String refClass = this.getUTF8(this.getClass(ref.class_index).name_index).asString();
            if (refClass.equals(targetClass)) {
                list.add(i);
            }
        }
        return list;
    }
}
