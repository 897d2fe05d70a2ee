/*
 * Maps each JVM bytecode instruction to its numeric opcode and its encoded length in bytes. The
 * constants are declared in opcode order, so each constant's ordinal equals its code. The get
 * method relies on that to turn a raw opcode into a constant without searching. A length of 0
 * tells callers to work out the instruction's size themselves.
 */
package ASM.define;

/**
 * 虚拟机指令
 * <p>
 * <p>第一个参数对应相应命令表中的十进制数值</p>
 * <p>第二个参数对应指令占用的字节数（0 表示长度可变或未定义）</p>
 */
public enum Opcode {

    /**
     * Codes run without gaps from 0 to 202 in declaration order. Inserting, removing or reordering
     * a constant would make get return the wrong instruction for every later code.
     */
    _nop(0, 1),
    _aconst_null(1, 1),

    _iconst_m1(2, 1),

    _iconst_0(3, 1),
    _iconst_1(4, 1),
    _iconst_2(5, 1),
    _iconst_3(6, 1),
    _iconst_4(7, 1),
    _iconst_5(8, 1),

    _lconst_0(9, 1),
    _lconst_1(10, 1),

    _fconst_0(11, 1),
    _fconst_1(12, 1),
    _fconst_2(13, 1),

    _dconst_0(14, 1),
    _dconst_1(15, 1),

    /**
     * The length counts the opcode byte plus its operands. For example, bipush is 1 + a 1-byte
     * immediate = 2, and sipush is 1 + a 2-byte immediate = 3.
     */
    _bipush(16, 2),
    _sipush(17, 3),

    _ldc(18, 2),
    _ldc_w(19, 3),
    _ldc2_w(20, 3),

    _iload(21, 2),
    _lload(22, 2),
    _fload(23, 2),
    _dload(24, 2),
    _aload(25, 2),

    _iload_0(26, 1),
    _iload_1(27, 1),
    _iload_2(28, 1),
    _iload_3(29, 1),

    _lload_0(30, 1),
    _lload_1(31, 1),
    _lload_2(32, 1),
    _lload_3(33, 1),

    _fload_0(34, 1),
    _fload_1(35, 1),
    _fload_2(36, 1),
    _fload_3(37, 1),

    _dload_0(38, 1),
    _dload_1(39, 1),
    _dload_2(40, 1),
    _dload_3(41, 1),

    _aload_0(42, 1),
    _aload_1(43, 1),
    _aload_2(44, 1),
    _aload_3(45, 1),

    _iaload(46, 1),
    _laload(47, 1),
    _faload(48, 1),
    _daload(49, 1),
    _aaload(50, 1),
    _baload(51, 1),
    _caload(52, 1),
    _saload(53, 1),

    _istore(54, 2),
    _lstore(55, 2),
    _fstore(56, 2),
    _dstore(57, 2),
    _astore(58, 2),

    _istore_0(59, 1),
    _istore_1(60, 1),
    _istore_2(61, 1),
    _istore_3(62, 1),
    
    _lstore_0(63, 1),
    _lstore_1(64, 1),
    _lstore_2(65, 1),
    _lstore_3(66, 1),
    
    _fstore_0(67, 1),
    _fstore_1(68, 1),
    _fstore_2(69, 1),
    _fstore_3(70, 1),
    
    _dstore_0(71, 1),
    _dstore_1(72, 1),
    _dstore_2(73, 1),
    _dstore_3(74, 1),
    
    _astore_0(75, 1),
    _astore_1(76, 1),
    _astore_2(77, 1),
    _astore_3(78, 1),

    _iastore(79, 1),
    _lastore(80, 1),
    _fastore(81, 1),
    _dastore(82, 1),
    _aastore(83, 1),
    _bastore(84, 1),
    _castore(85, 1),
    _sastore(86, 1),
    
    _pop(87, 1),
    _pop2(88, 1),

    _dup(89, 1),
    _dup_x1(90, 1),
    _dup_x2(91, 1),
    _dup2(92, 1),
    _dup2_x1(93, 1),
    _dup2_x2(94, 1),
    
    _swap(95, 1),

    _iadd(96, 1),
    _ladd(97, 1),
    _fadd(98, 1),
    _dadd(99, 1),

    _isub(100, 1),
    _lsub(101, 1),
    _fsub(102, 1),
    _dsub(103, 1),

    _imul(104, 1),
    _lmul(105, 1),
    _fmul(106, 1),
    _dmul(107, 1),

    _idiv(108, 1),
    _ldiv(109, 1),
    _fdiv(110, 1),
    _ddiv(111, 1),

    _irem(112, 1),
    _lrem(113, 1),
    _frem(114, 1),
    _drem(115, 1),

    _ineg(116, 1),
    _lneg(117, 1),
    _fneg(118, 1),
    _dneg(119, 1),

    _ishl(120, 1),
    _lshl(121, 1),

    _ishr(122, 1),
    _lshr(123, 1),

    _iushr(124, 1),
    _lushr(125, 1),

    _iand(126, 1),
    _land(127, 1),

    _ior(128, 1),
    _lor(129, 1),

    _ixor(130, 1),
    _lxor(131, 1),

    /**
     * The length is 3: the opcode byte, a local-variable index byte and a signed increment byte.
     */
    _iinc(132, 3),

    _i2l(133, 1),
    _i2f(134, 1),
    _i2d(135, 1),

    _l2i(136, 1),
    _l2f(137, 1),
    _l2d(138, 1),

    _f2i(139, 1),
    _f2l(140, 1),
    _f2d(141, 1),

    _d2i(142, 1),
    _d2l(143, 1),
    _d2f(144, 1),

    _i2b(145, 1),
    _i2c(146, 1),
    _i2s(147, 1),

    _lcmp(148, 1),
    _fcmpl(149, 1),
    _fcmpg(150, 1),
    _dcmpl(151, 1),
    _dcmpg(152, 1),

    /**
     * Every branch here is 3 bytes: the opcode plus a 2-byte signed offset.
     */
    _ifeq(153, 3),
    _ifne(154, 3),
    _iflt(155, 3),
    _ifge(156, 3),
    _ifgt(157, 3),
    _ifle(158, 3),

    _if_icmpeq(159, 3),
    _if_icmpne(160, 3),
    _if_icmplt(161, 3),
    _if_icmpge(162, 3),
    _if_icmpgt(163, 3),
    _if_icmple(164, 3),
    _if_acmpeq(165, 3),
    _if_acmpne(166, 3),

    _goto(167, 3),
    _jsr(168, 3),
    _ret(169, 2),

    // 含填充字节，长度可变
    _tableswitch(170, 0),

    _lookupswitch(171, 0),

    _ireturn(172, 1),
    _lreturn(173, 1),
    _freturn(174, 1),
    _dreturn(175, 1),
    _areturn(176, 1),
    _return(177, 1),

    _getstatic(178, 3),
    _putstatic(179, 3),
    _getfield(180, 3),
    _putfield(181, 3),

    _invokevirtual(182, 3),
    _invokespecial(183, 3),
    _invokestatic(184, 3),
    /**
     * The length is 5: the opcode, a 2-byte constant-pool index, then two more operand bytes.
     */
    _invokeinterface(185, 5),
    _invokedynamic(186, 5),

    _new(187, 3),
    _newarray(188, 2),
    _anewarray(189, 3),
    _arraylength(190, 1),
    _athrow(191, 1),
    _checkcast(192, 3),
    _instanceof(193, 3),
    _monitorenter(194, 1),
    _monitorexit(195, 1),
    /**
     * wide changes the operand size of the instruction after it, so its length depends on that
     * instruction and is left as 0.
     */
    _wide(196, 0),
    _multianewarray(197, 4),
    _ifnull(198, 3),
    _ifnonnull(199, 3),
    /**
     * The length is 5 because the wide branch forms carry a 4-byte offset.
     */
    _goto_w(200, 5),
    _jsr_w(201, 5),
    _breakpoint(202, 0),    // 通常用来实现调试程序中的断点

    ;

    public final int code;

    /**
     * This is the total byte length of the instruction, or 0 when the size is variable or
     * undefined.
     */
    public final int len;

    Opcode(int code, int len) {
        this.code = code;
        this.len = len;
    }

    /**
     * The range check allows 0 through values().length - 1, which is 0 to 202. For example,
     * get(16) returns _bipush, and get(203) or get(-1) throws ArrayIndexOutOfBoundsException.
     */
    public static Opcode get(int code) {
        if (code < 0 || Opcode.values().length <= code) {
            throw new ArrayIndexOutOfBoundsException("Unknown opcode");
        }
        // Indexing by code works only because the ordinal equals the code for every constant.
        return Opcode.values()[code];
    }
}
