package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * A decoded Nios II instruction: mnemonic, operands and, for branches, jumps
 * and calls, the target address.
 */
public class NInstruction extends Instruction {
	private final String opCode;

	private final String operands;

	private final BigInteger target;

	/**
	 * @param address
	 *            the address of the instruction.
	 * @param value
	 *            the encoding of the instruction.
	 * @param opCode
	 *            the mnemonic.
	 * @param operands
	 *            the operands, separated by commas.
	 * @param target
	 *            the target address, or <code>null</code>.
	 */
	public NInstruction(BigInteger address, BigInteger value, String opCode, String operands,
			BigInteger target) {
		super(address, value);
		this.opCode = opCode;
		this.operands = operands;
		this.target = target;
	}

	/** Returns the mnemonic, e.g. <code>call</code>, or <code>.word</code> for data. */
	public String getOpCodeAsString() {
		return opCode;
	}

	/** Returns the operands, separated by commas. */
	public String getOperandsAsString() {
		return operands;
	}

	/** Returns the target of a branch or call, or <code>null</code>. */
	public BigInteger getTargetAddress() {
		return target;
	}
}
