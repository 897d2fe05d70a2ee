/*
 * One parsed class file with its fields in class file order. this_class, super_class, interfaces
 * and the name indexes point into cp, and methods supplies the code that the pattern scans walk.
 */
package ASM.classfile;

public class InstanceKlass {

    public int magic;
    public short minor_version;
    public short major_version;
    public short constant_pool_count;
    public ConstantPool cp;
    public short access_flags;
    public short this_class;
    public short super_class;
    public short interfaces_count;
    public short[] interfaces;
    public short fields_count;
    public FieldInfo[] fields;
    public short methods_count;
    public MethodInfo[] methods;
    public short attributes_count;
    public AttributeInfo[] attributes;
}
