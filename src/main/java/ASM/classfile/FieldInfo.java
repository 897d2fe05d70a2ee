/*
 * Mirrors a class file field entry; name and descriptor index the constant pool.
 */
package ASM.classfile;

public class FieldInfo {

    public short access_flags;
    public short name_index;
    public short descriptor_index;
    public short attributes_count;
    public AttributeInfo[] attributes;

}
