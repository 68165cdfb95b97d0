package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;

/**
 * Decodes the instructions in the target's memory.
 */
public abstract class Disassembler
{
	protected final Debugger debugger;
	
	/**
	 * @param debugger
	 *            the debugger whose memory holds the instructions.
	 */
	public Disassembler(Debugger debugger)
	{
		this.debugger = debugger;
	}
	
	/**
	 * Reads and decodes the instruction at an address.
	 * 
	 * @throws DebuggerException
	 *             if the memory cannot be read.
	 */
	public abstract Instruction disassemble(BigInteger address) throws DebuggerException;
}
