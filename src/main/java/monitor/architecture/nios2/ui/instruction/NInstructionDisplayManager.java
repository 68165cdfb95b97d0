package monitor.architecture.nios2.ui.instruction;

import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;

/**
 * Formats Nios II instructions for the views.
 */
public class NInstructionDisplayManager extends InstructionDisplayManager {
	// TODO issue 8
	public String formatInstruction(Instruction instruction, Symbols symbols) {
		return instruction.toString();
	}
}
