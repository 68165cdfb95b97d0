package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

/**
 * A view that shows the instructions of the target.
 */
public interface InstructionDisplay
{
	/**
	 * Shows the instructions around an address.
	 */
	void displayInstruction(BigInteger address);
	
	/**
	 * Returns the address of the instruction the view marks as current (the
	 * program counter's).
	 */
	BigInteger getCurrentInstructionAddress();
}
