/*
 * Holds one class file attribute; method code arrives as JDK8.CodeAttribute.
 */
package ASM.classfile;

public class AttributeInfo {

    public short attribute_name_index;
    public int attribute_length;
    public byte[] info;

}
