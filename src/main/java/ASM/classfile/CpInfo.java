/*
 * Base of every constant pool entry; tag holds the entry kind.
 */
package ASM.classfile;

public class CpInfo {

    public byte tag;

}
