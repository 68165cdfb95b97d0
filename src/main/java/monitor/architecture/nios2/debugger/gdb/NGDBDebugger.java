package monitor.architecture.nios2.debugger.gdb;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.nios2.Nios2;

/**
 * A debugger that talks to the Nios II GDB server over the GDB remote serial
 * protocol.
 */
public abstract class NGDBDebugger extends Debugger {
	protected final Nios2 nios2;

	public NGDBDebugger(Nios2 arch) {
		super(arch);
		this.nios2 = arch;
	}

	// TODO issue 6
	public void writeRegisterValue(int id, BigInteger value) throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}

	public BigInteger readRegisterValue(int id) throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}

	public void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueSize)
			throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}

	public BigInteger[] readMemoryValues(BigInteger startAddress, int length, int valueSize)
			throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}

	public void singleStepExec() throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}

	public void continueExec() throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}

	public void stopExec() throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}

	public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled)
			throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}

	/**
	 * Sends a packet as typed by the user and returns the reply.
	 */
	public String sendRawCommand(String command) throws DebuggerException {
		throw new DebuggerException("Not connected.");
	}
}
