package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * A breakpoint that stops execution before an instruction.
 */
public class InstructionBreakpoint extends Breakpoint
{
	/** The type of instruction breakpoints. */
	public static final int TYPE = 0;
	
	private final Instruction instruction;
	
	/**
	 * Creates the breakpoint; it is not added to the list.
	 * 
	 * @param instruction
	 *            the instruction at the address, or <code>null</code>.
	 * 
	 * @throws BreakpointAddressException
	 *             if the address is not aligned to the instruction size or
	 *             not in a memory device.
	 */
	public InstructionBreakpoint(Breakpoints breakpoints, BigInteger address,
			Instruction instruction) throws BreakpointAddressException
	{
		super(breakpoints, address);
		Architecture arch = breakpoints.getDebugger().getArchitecture();
		String where = "0x" + address.toString(16).toUpperCase();
		if (address.mod(BigInteger.valueOf(arch.getInstructionSize())).signum() != 0)
		{
			throw new BreakpointAddressException("Breakpoint address " + where
					+ " is not aligned to the instruction size.");
		}
		if (!arch.getDevices().isMemoryDevice(address))
		{
			throw new BreakpointAddressException("Breakpoint address " + where
					+ " is not in a memory device.");
		}
		this.instruction = instruction;
	}
	
	public Instruction getInstruction()
	{
		return this.instruction;
	}
	
	@Override
	public int getType()
	{
		return TYPE;
	}
}
