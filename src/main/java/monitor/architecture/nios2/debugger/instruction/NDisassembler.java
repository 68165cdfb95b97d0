package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Decodes Nios II instructions.
 */
public class NDisassembler extends Disassembler {
	public NDisassembler(Debugger debugger) {
		super(debugger);
	}

	// TODO issue 7
	public Instruction disassemble(BigInteger address) throws DebuggerException {
		return new NInstruction(address, debugger.getMemory().read(address, 4));
	}
}
