package monitor.architecture.nios2.ui.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;

/**
 * Formats Nios II instructions for the views: the mnemonic in a column of its
 * own, the operands, and the label of a branch, jump or call target.
 */
public class NInstructionDisplayManager extends InstructionDisplayManager {
	/** The width of the mnemonic column. */
	private static final int MNEMONIC_WIDTH = 8;

	public String formatInstruction(Instruction instruction, Symbols symbols) {
		StringBuilder text = new StringBuilder(instruction.getOpCodeAsString());
		String operands = instruction.getOperandsAsString();
		if (operands.length() > 0) {
			do {
				text.append(' ');
			} while (text.length() < MNEMONIC_WIDTH);
			text.append(operands);
		}
		BigInteger target = instruction.getTargetAddress();
		String label = target == null || symbols == null ? null : symbols.getSymbol(target);
		if (label != null) {
			text.append(" <").append(label).append('>');
		}
		return text.toString();
	}
}
