package monitor.architecture.nios2.debugger;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.NDevices;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.architecture.nios2.debugger.instruction.NDisassembler;

/**
 * The Nios II debugger: loads the program's SREC through the GDB server and
 * runs the session's step, continue, stop and reset actions.
 */
public class NDebugger extends NGDBDebugger {
	/** The register names, by remote register number. */
	private static final String[] REGISTER_NAMES = { "zero", "at", "r2", "r3", "r4", "r5", "r6",
			"r7", "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15", "r16", "r17", "r18", "r19",
			"r20", "r21", "r22", "r23", "et", "bt", "gp", "sp", "fp", "ea", "ba", "ra", "pc",
			"status", "estatus", "bstatus", "ienable", "ipending", "cpuid" };

	/** The address sizes of the S-record types S0 to S9. */
	private static final int[] SREC_ADDRESS_SIZES = { 2, 2, 3, 4, 0, 2, 3, 4, 3, 2 };

	private volatile boolean stopRequested;

	public NDebugger(Nios2 arch) {
		super(arch);
	}

	/**
	 * Connects to the target and, when the program configuration is enabled,
	 * writes the data of the program's SREC to memory and sets the PC to its
	 * start address.
	 * 
	 * @return false, with the error logged, if the SREC cannot be read or the
	 *         target cannot be reached.
	 */
	public boolean loadProgram() {
		ProgramConfig program = nios2.getProgramConfig();
		boolean load = program != null && program.isConfigurationEnabled();
		Map<BigInteger, BigInteger[]> records = new LinkedHashMap<BigInteger, BigInteger[]>();
		BigInteger start = null;
		if (load) {
			try {
				start = readSREC(program.getSRECFileName(), records);
			} catch (IOException | RuntimeException e) {
				Logger.error("ERROR: Could not read the SREC file " + program.getSRECFileName()
						+ ". (" + e + ")");
				return false;
			}
		}
		try {
			setStatus("Connecting");
			connect();
			if (load) {
				setStatus("Loading");
				for (Map.Entry<BigInteger, BigInteger[]> record : records.entrySet()) {
					writeMemoryValues(record.getKey(), record.getValue(), 1);
				}
				if (start != null) {
					writeRegisterValue(registers.getProgramCounter(), start);
				}
				Logger.info("Program loaded from " + program.getSRECFileName() + ".");
			}
			return true;
		} catch (DebuggerException e) {
			Logger.error("ERROR: Could not load the program. (" + e.getMessage() + ")");
			disconnect();
			return false;
		}
	}

	/**
	 * Reads the data records of an SREC file into a map from address to bytes.
	 * 
	 * @return the start address, or null if the file has none.
	 */
	private static BigInteger readSREC(String fileName, Map<BigInteger, BigInteger[]> records)
			throws IOException {
		BigInteger start = null;
		for (String line : Files.readAllLines(Paths.get(fileName))) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			int type = line.charAt(1) - '0';
			if (line.charAt(0) != 'S' || type < 0 || type > 9) {
				throw new IOException("Not an S-record: " + line);
			}
			int count = Integer.parseInt(line.substring(2, 4), 16);
			int addressSize = SREC_ADDRESS_SIZES[type];
			BigInteger address = new BigInteger(line.substring(4, 4 + 2 * addressSize), 16);
			if (type >= 1 && type <= 3) {
				BigInteger[] bytes = new BigInteger[count - addressSize - 1];
				for (int i = 0; i < bytes.length; i++) {
					int at = 4 + 2 * (addressSize + i);
					bytes[i] = new BigInteger(line.substring(at, at + 2), 16);
				}
				records.put(address, bytes);
			} else if (type >= 7) {
				start = address;
			}
		}
		return start;
	}

	/**
	 * Initializes the debugger objects and enters the session; on failure it
	 * disconnects and stays out of session.
	 */
	public boolean startSession() {
		if (!initDebuggerObjects()) {
			endConnection();
			return false;
		}
		setStatus("Paused");
		return super.startSession();
	}

	/**
	 * Ends the session with its terminal and GDB server. While a debug action
	 * runs, it asks the target to stop and returns false, so that the caller
	 * tries again.
	 */
	public boolean endSession() {
		if (areDebugActionsInProgress()) {
			try {
				stopExec();
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "ERROR: Could not stop the target. (" + e.getMessage() + ")");
			}
			return false;
		}
		endConnection();
		setStatus("Disconnected");
		return super.endSession();
	}

	private void endConnection() {
		terminal.end();
		disconnect();
	}

	/**
	 * Inserts the enabled breakpoints into the target.
	 */
	protected boolean initBreakpoints() {
		try {
			for (Breakpoint breakpoint : breakpoints.getList()) {
				if (breakpoint.isEnabled()) {
					setBreakpointEnabledState(breakpoint, true);
				}
			}
			return true;
		} catch (DebuggerException e) {
			Logger.error("ERROR: Could not set the breakpoints. (" + e.getMessage() + ")");
			return false;
		}
	}

	private BigInteger getPC() {
		return registers.getValue(registers.getProgramCounter());
	}

	private void logStop(Object type, String what) {
		Logger.log(type, what + " at 0x" + getPC().toString(16).toUpperCase() + ".");
	}

	/**
	 * Records the PC in the trace, executes one instruction and reads the
	 * registers.
	 */
	private void stepOnce() throws DebuggerException {
		trace.record(getPC());
		step();
		registers.refreshAllValues();
	}

	public void singleStepExec() throws DebuggerException {
		onSingleStepStart();
		stepOnce();
		onSingleStepEnd();
	}

	/**
	 * Runs until a breakpoint or Stop, then logs why the run stopped.
	 */
	public void continueExec() throws DebuggerException {
		onContinueStart();
		boolean forcedHalt = false;
		try {
			forcedHalt = resume() == SIGINT;
			registers.refreshAllValues();
			trace.record(getPC());
			if (forcedHalt) {
				logStop(DebuggerOutput.FORCED_HALT, "Program stopped by the user");
			} else if (breakpoints.find(getPC(), InstructionBreakpoint.TYPE) != null) {
				logStop(DebuggerOutput.BREAKPOINT, "Breakpoint hit");
			}
		} finally {
			onContinueEnd(forcedHalt);
		}
	}

	public void stopExec() throws DebuggerException {
		stopRequested = true;
		interrupt();
	}

	/**
	 * Single-steps until the expression is non-zero or Stop; an evaluation
	 * error is logged and ends the run.
	 */
	public void runUntilExec(Expression expression) throws DebuggerException {
		onContinueStart();
		stopRequested = false;
		try {
			while (!stopRequested) {
				stepOnce();
				expressionEvaluator.getMemory().clear();
				expressionEvaluator.updateRegisterValues(registers);
				try {
					if (expressionEvaluator.evaluate(expression).signum() != 0) {
						break;
					}
				} catch (DebuggerException e) {
					Logger.log(DebuggerOutput.ERROR, "ERROR: Could not evaluate " + expression + ". ("
							+ e.getMessage() + ")");
					break;
				}
			}
		} finally {
			onContinueEnd(stopRequested);
		}
		if (stopRequested) {
			logStop(DebuggerOutput.FORCED_HALT, "Program stopped by the user");
		}
	}

	/**
	 * Sets the PC to the CPU's reset vector address.
	 */
	public boolean resetSystem() {
		try {
			registers.setValue(registers.getProgramCounter(), BigInteger.valueOf(getCPU().resetVectorAddress));
		} catch (DebuggerException e) {
			Logger.log(DebuggerOutput.ERROR, "ERROR: Could not reset the system. (" + e.getMessage() + ")");
			return false;
		}
		onSystemReset();
		return true;
	}

	public int[] getBreakpointTypes() {
		return new int[] { InstructionBreakpoint.TYPE };
	}

	public String getBreakpointTypeName(int type) {
		return "Instruction";
	}

	protected Symbols createSymbols() {
		return new NSymbols((Nios2) getArchitecture());
	}

	protected SourceCode createSourceCode() {
		return new NSourceCode((Nios2) getArchitecture());
	}

	protected Registers createRegisters() {
		return new Registers(this, REGISTER_NAMES, 32);
	}

	protected Memory createMemory() {
		return new Memory(this);
	}

	protected Disassembler createDisassembler() {
		return new NDisassembler(this);
	}

	protected ExpressionEvaluator createExpressionEvaluator() {
		return new ExpressionEvaluator(this, new Memory(this));
	}

	protected Breakpoints createBreakpoints() {
		return new Breakpoints(this);
	}

	/**
	 * Creates the terminal of the chosen JTAG UART; it runs no program when
	 * none is chosen.
	 */
	protected Terminal createTerminal() {
		return new Terminal(this) {
			protected ProcessBuilder createProcess() {
				SystemConfig sys = nios2.getSystemConfig();
				for (NDevices.TerminalDevice uart : nios2.getDevices().getTerminalDevices()) {
					if (uart.name.equals(sys.getTerminalDevice())) {
						return nios2.executeCommand(new String[] { "nios2-terminal", "--instance",
								String.valueOf(uart.JTAGHubInstanceID), "--cable", sys.getCable() });
					}
				}
				return null;
			}
		};
	}

	protected Trace createTrace() {
		return new Trace(this);
	}
}
