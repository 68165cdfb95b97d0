package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Decodes Nios II instructions by the encoding tables of the instruction set.
 *
 * <p>
 * Each table entry is <code>mnemonic:format</code>, <code>-</code> where the
 * number encodes no instruction. I-type formats: <code>S</code> rB, rA, signed
 * IMM16; <code>U</code> rB, rA, unsigned IMM16; <code>M</code> rB, IMM16(rA);
 * <code>C</code> IMM16(rA); <code>B</code> rA, rB, target; <code>b</code>
 * target; <code>J</code> target of IMM26; <code>X</code> custom. R-type
 * formats: <code>R</code> rC, rA, rB; <code>H</code> rC, rA, IMM5;
 * <code>P</code> rC, rA; <code>A</code> rA; <code>c</code> rC; <code>r</code>
 * rC, control register; <code>w</code> control register, rA; <code>i</code>
 * IMM5 if not 0; <code>N</code> none.
 * </p>
 */
public class NDisassembler extends Disassembler {
	/** The general-purpose register names, by number. */
	private static final String[] REGISTERS = ("zero at r2 r3 r4 r5 r6 r7 r8 r9 r10 r11 r12 r13 "
			+ "r14 r15 r16 r17 r18 r19 r20 r21 r22 r23 et bt gp sp fp ea ba ra").split(" ");

	/** The control register names, by number; "-" is a reserved number. */
	private static final String[] CONTROL_REGISTERS = ("status estatus bstatus ienable ipending "
			+ "cpuid - exception pteaddr tlbacc tlbmisc - badaddr config mpubase mpuacc").split(" ");

	/** The I-type and J-type instructions, by OP. */
	private static final String[] OP = ("call:J jmpi:J - ldbu:M addi:S stb:M br:b ldb:M "
			+ "cmpgei:S - - ldhu:M andi:U sth:M bge:B ldh:M "
			+ "cmplti:S - - initda:C ori:U stw:M blt:B ldw:M "
			+ "cmpnei:S - - flushda:C xori:U - bne:B - "
			+ "cmpeqi:S - - ldbuio:M muli:S stbio:M beq:B ldbio:M "
			+ "cmpgeui:U - - ldhuio:M andhi:U sthio:M bgeu:B ldhio:M "
			+ "cmpltui:U - custom:X initd:C orhi:U stwio:M bltu:B ldwio:M "
			+ "rdprs:S - - flushd:C xorhi:U - - -").split(" ");

	/** The R-type instructions (OP 0x3a), by OPX. */
	private static final String[] OPX = ("- eret:N roli:H rol:R flushp:N ret:N nor:R mulxuu:R "
			+ "cmpge:R bret:N - ror:R flushi:A jmp:A and:R - "
			+ "cmplt:R - slli:H sll:R wrprs:P - or:R mulxsu:R "
			+ "cmpne:R - srli:H srl:R nextpc:c callr:A xor:R mulxss:R "
			+ "cmpeq:R - - - divu:R div:R rdctl:r mul:R "
			+ "cmpgeu:R initi:A - - - trap:i wrctl:w - "
			+ "cmpltu:R add:R - - break:i - sync:N - "
			+ "- sub:R srai:H sra:R - - - -").split(" ");

	/** The OP of every R-type instruction. */
	private static final int R_TYPE = 0x3a;

	/**
	 * @param debugger
	 *            the debugger whose memory holds the instructions.
	 */
	public NDisassembler(Debugger debugger) {
		super(debugger);
	}

	/**
	 * Reads the word at an address and decodes it; a word that encodes no
	 * instruction gives the mnemonic <code>.word</code>.
	 */
	public Instruction disassemble(BigInteger address) throws DebuggerException {
		BigInteger value = debugger.getMemory().read(address, 4);
		long word = value.longValue();
		long pc = address.longValue();
		int a = field(word, 27, 5);
		int b = field(word, 22, 5);
		int c = field(word, 17, 5);
		int imm5 = field(word, 6, 5);
		int simm = (short) field(word, 6, 16);
		int op = field(word, 0, 6);
		String entry = op == R_TYPE ? OPX[field(word, 11, 6)] : OP[op];
		if (entry.equals("-")) {
			return new NInstruction(address, value, ".word", hex(word), null);
		}
		String mnemonic = entry.substring(0, entry.length() - 2);
		char format = entry.charAt(entry.length() - 1);
		Long target = switch (format) {
			case 'B', 'b' -> pc + 4 + simm;
			case 'J' -> (pc & 0xf0000000L) | (word >>> 6 << 2);
			default -> null;
		};
		String operands = switch (format) {
			case 'S' -> REGISTERS[b] + ", " + REGISTERS[a] + ", " + simm;
			case 'U' -> REGISTERS[b] + ", " + REGISTERS[a] + ", 0x"
					+ Integer.toHexString(field(word, 6, 16));
			case 'M' -> REGISTERS[b] + ", " + simm + "(" + REGISTERS[a] + ")";
			case 'C' -> simm + "(" + REGISTERS[a] + ")";
			case 'B' -> REGISTERS[a] + ", " + REGISTERS[b] + ", ";
			case 'X' -> field(word, 6, 8) + ", " + custom(word, 14, c) + ", " + custom(word, 16, a)
					+ ", " + custom(word, 15, b);
			case 'R' -> REGISTERS[c] + ", " + REGISTERS[a] + ", " + REGISTERS[b];
			case 'H' -> REGISTERS[c] + ", " + REGISTERS[a] + ", " + imm5;
			case 'P' -> REGISTERS[c] + ", " + REGISTERS[a];
			case 'A' -> REGISTERS[a];
			case 'c' -> REGISTERS[c];
			case 'r' -> REGISTERS[c] + ", " + control(imm5);
			case 'w' -> control(imm5) + ", " + REGISTERS[a];
			case 'i' -> imm5 == 0 ? "" : Integer.toString(imm5);
			default -> "";
		};
		// the usual pseudo forms
		if (mnemonic.equals("add") && b == 0) {
			mnemonic = a == 0 && c == 0 ? "nop" : "mov";
			operands = a == 0 && c == 0 ? "" : REGISTERS[c] + ", " + REGISTERS[a];
		} else if (mnemonic.equals("addi") && a == 0) {
			mnemonic = "movi";
			operands = REGISTERS[b] + ", " + simm;
		}
		if (target == null) {
			return new NInstruction(address, value, mnemonic, operands, null);
		}
		return new NInstruction(address, value, mnemonic, operands + hex(target & 0xffffffffL),
				BigInteger.valueOf(target & 0xffffffffL));
	}

	/** Returns the bits of a word from a position on. */
	private static int field(long word, int position, int bits) {
		return (int) (word >>> position) & ((1 << bits) - 1);
	}

	/** Returns a 32-bit value in hex. */
	private static String hex(long value) {
		return String.format("0x%08x", value);
	}

	/** Returns the name of a control register. */
	private static String control(int number) {
		return number < CONTROL_REGISTERS.length && !CONTROL_REGISTERS[number].equals("-")
				? CONTROL_REGISTERS[number] : "ctl" + number;
	}

	/** Returns a custom instruction operand: a register if its read bit is set, else cN. */
	private static String custom(long word, int readBit, int number) {
		return field(word, readBit, 1) == 1 ? REGISTERS[number] : "c" + number;
	}
}
