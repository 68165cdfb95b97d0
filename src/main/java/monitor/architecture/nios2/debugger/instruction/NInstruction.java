package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * A decoded Nios II instruction.
 */
public class NInstruction extends Instruction {
	// TODO issue 7
	public NInstruction(BigInteger address, BigInteger value) {
		super(address, value);
	}

	public String getOpCodeAsString() {
		return "";
	}

	public String getOperandsAsString() {
		return "";
	}

	public BigInteger getTargetAddress() {
		return null;
	}
}
