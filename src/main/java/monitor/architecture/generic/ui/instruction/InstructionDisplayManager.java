package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Formats instructions for the views of an architecture.
 */
public abstract class InstructionDisplayManager
{
	/**
	 * Returns the text of an instruction, naming the symbol at its target
	 * address where there is one.
	 * 
	 * @param symbols
	 *            the program's symbols, or <code>null</code>.
	 */
	public abstract String formatInstruction(Instruction instruction, Symbols symbols);
}
