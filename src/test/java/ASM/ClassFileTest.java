/*
 * Tests the parser, the pool lookups, BytecodeStream and CodeAttribute against fixture classes
 * compiled into target/test-classes. Each test parses what it needs with the parse helper, and
 * code picks one method's Code attribute by name.
 */
package ASM;

import ASM.classfile.ConstantPool;
import ASM.classfile.InstanceKlass;
import ASM.classfile.MethodInfo;
import ASM.define.JDK8;
import ASM.define.Opcode;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ClassFileTest {

    /**
     * className is the internal form with slashes, e.g. "fixture/Sample", resolved from the
     * working directory.
     */
    static InstanceKlass parse(String className) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get("target/test-classes", className + ".class"));
        return new ClassFileParser(bytes).getParsedKlass();
    }

    /**
     * Returns the Code attribute of the first method, in class-file order, whose name matches;
     * throws AssertionError carrying the name when none does.
     */
    static JDK8.CodeAttribute code(InstanceKlass klass, String methodName) {
        for (MethodInfo method : klass.methods) {
            if (klass.cp.getUTF8(method.name_index).asString().equals(methodName)) {
                return method.getCodeAttribute();
            }
        }
        throw new AssertionError(methodName);
    }

    @Test
    void parsesPoolAndCode() throws Exception {
        InstanceKlass klass = parse("fixture/Sample");
        // The int literal 0xCAFEBABE is negative, and so is the magic read with getInt, so the two
        // compare equal.
        assertEquals(0xCAFEBABE, klass.magic);
        assertNull(klass.cp.getBuffer()[0]);
        int longIndex = 0;
        // Null slots are skipped, such as slot 0 and the slot after each Long or Double; the last
        // Long found is kept.
        for (int i = 1; i < klass.cp.length(); i++) {
            if (klass.cp.getBuffer()[i] != null && klass.cp.getTag(i) == 5) {
                longIndex = i;
            }
        }
        JDK8.CONSTANT_Long_info big = klass.cp.getLong(longIndex);
        // Worked case: 1234567890123 has high_bytes 287 and low_bytes 0x71FB04CB. The mask stops a
        // negative low_bytes from sign-extending over the high half.
        assertEquals(1234567890123L, (long) big.high_bytes << 32 | big.low_bytes & 0xFFFFFFFFL);
        assertNull(klass.cp.getBuffer()[longIndex + 1]);
        // Checks modified UTF-8 decoding of non-ASCII letters and a supplementary character, which
        // that encoding stores as a surrogate pair.
        assertEquals("größe𝑥", klass.cp.getUTF8(klass.fields[0].name_index).asString());

        JDK8.CodeAttribute code = code(klass, "plus100");
        // iload_0, bipush 100, iadd, ireturn: the int argument and the constant on the stack at
        // once give max_stack 2, and one int local gives max_locals 1.
        assertArrayEquals(new byte[]{0x1A, 0x10, 100, 0x60, (byte) 0xAC}, code.code);
        assertEquals(2, code.max_stack);
        assertEquals(1, code.max_locals);
    }

    @Test
    void rejectsTagOutsideJava8() {
        // magic, versions, constant_pool_count 2, then a CONSTANT_Module (tag 19).
        byte[] bytes = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 53, 0, 2, 19, 0, 1};
        // constant_pool_count 2 means one entry, at slot 1, so the parser reaches tag 19 right
        // after the count.
        Exception e = assertThrows(IllegalArgumentException.class, () -> ClassFileParser.parse(bytes));
        assertTrue(e.getMessage().contains("19"));
    }

    @Test
    void poolLookups() throws Exception {
        ConstantPool account = parse("fixture/v1/Account").cp;
        int balance = account.getFieldRefIndex("fixture/v1/Account", "balance");
        assertEquals("balance", account.getUTF8(account.getNameAndType(account.getFieldref(balance).name_and_type_index).name_index).asString());
        assertEquals(0, account.getFieldRefIndex("fixture/v1/Account", "unused"));
        assertEquals(0, account.getFieldRefIndex("fixture/v1/Bank", "balance"));

        ConstantPool bank = parse("fixture/v1/Bank").cp;
        // The descriptor has to match as well: "(J)V" on the next line gives 0.
        int deposit = bank.getMethodRefIndex("fixture/v1/Account", "deposit", "(I)V");
        assertNotEquals(0, deposit);
        assertEquals(0, bank.getMethodRefIndex("fixture/v1/Account", "deposit", "(J)V"));
        assertEquals(0, bank.getMethodRefIndex("fixture/v1/Account", "peek", "()I"));
        // The list holds pool indexes, here just the one Methodref to Account.deposit.
        assertEquals(Collections.singletonList(deposit), bank.getMethodRefsIndexesByClass("fixture/v1/Account"));
        assertTrue(bank.getMethodRefsIndexesByClass("fixture/v1/Missing").isEmpty());
    }

    @Test
    void streamStepsOverSwitchesAndWide() throws Exception {
        BytecodeStream stream = new BytecodeStream(code(parse("fixture/Sample"), "branch").code);
        List<Integer> offsets = new ArrayList<>();
        while (stream.next()) {
            // The ordinal always equals the number of instructions seen before it.
            assertEquals(offsets.size(), stream.getOpIndex());
            offsets.add(stream.getOffset());
        }
        // Uneven gaps show the variable lengths. If the instruction at 3 is a tableswitch, its
        // operands start at (3+4)&~3 = 4, and 4+12+3*4-3 = 25 puts the next one at 28. The step
        // from 75 to 81 is the six bytes of a wide iinc.
        assertArrayEquals(new Object[]{0, 1, 2, 3, 28, 29, 30, 33, 34, 35, 38, 39, 40, 41, 68, 69, 70, 73, 74, 75, 81, 82},
                offsets.toArray());
        // Once past the end, next keeps returning false, since nextOffset stays at the limit.
        assertFalse(stream.next());
    }

    @Test
    void streamMatchesOpcodeAndUnsignedIndex() {
        BytecodeStream stream = new BytecodeStream(new byte[]{(byte) 0xB4, (byte) 0x80, 0x01});
        assertTrue(stream.next());
        // 0x8001 is negative as a short; equals compares signed shorts, so the caller casts the
        // same way.
        assertTrue(stream.equals(Opcode._getfield, (short) 0x8001));
        assertFalse(stream.equals(Opcode._putfield, (short) 0x8001));
        assertFalse(stream.equals(Opcode._getfield, (short) 0x8002));
    }

    @Test
    void codeAttributeComparesOpcodesAndFindsOffsets() throws Exception {
        InstanceKlass klass = parse("fixture/Sample");
        JDK8.CodeAttribute plus100 = code(klass, "plus100");
        assertTrue(plus100.compareOpcodes(code(klass, "plus7").code));
        assertFalse(plus100.compareOpcodes(code(klass, "big").code));
        // With one instruction fewer, the two streams stop on different calls, and that
        // disagreement returns false.
        assertFalse(plus100.compareOpcodes(new byte[]{0x1A, 0x10, 100, 0x60}));

        JDK8.CodeAttribute branch = code(klass, "branch");
        // Ordinals 13 and 19 match entries 13 and 19 of the offset list in
        // streamStepsOverSwitchesAndWide.
        assertEquals(41, branch.getOffsetByOpIndex(13));
        assertEquals(75, branch.getOffsetByOpIndex(19));
    }

    @Test
    void opcodeGetOutOfRange() {
        // 202 is the last index Opcode.get accepts.
        assertEquals(Opcode._breakpoint, Opcode.get(202));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Opcode.get(203));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Opcode.get(-1));
    }
}
