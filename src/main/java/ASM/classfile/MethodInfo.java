/*
 * Holds one method entry of a parsed class, with indexes into the constant pool.
 */
package ASM.classfile;

import ASM.define.JDK8;

public class MethodInfo {

    public short access_flags;
    public short name_index;
    public short descriptor_index;
    public short attributes_count;
    public AttributeInfo[] attributes;

    /**
     * Returns the first attribute of type CodeAttribute, or null for methods without code, such as
     * abstract or native ones.
     */
    public JDK8.CodeAttribute getCodeAttribute() {
        for (AttributeInfo attributeInfo : this.attributes) {
            if (attributeInfo instanceof JDK8.CodeAttribute) {
                return (JDK8.CodeAttribute) attributeInfo;
            }
        }
        return null;
    }
}
