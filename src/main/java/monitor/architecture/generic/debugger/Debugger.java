package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Vector;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.ui.EventListenerList;

/**
 * A debugger for an architecture.
 * 
 * <p>
 * The <code>Debugger</code> is the core debugger engine for an architecture. It
 * provides the necessary interface for implementations to integrate with the
 * debugger front-end. This includes methods for such things as execution,
 * breakpoints, and memory reads and writes.
 * </p>
 * 
 * <p>
 * As much as possible, the methods provided in the <code>Debugger</code> should
 * be generic enough that most if not all implementations should work with a
 * particular front-end. However, it is expected that some implementations may
 * have very little use for certain features.
 * </p>
 * 
 * <p>
 * The debugger objects ({@link Symbols}, {@link SourceCode},
 * {@link Registers}, etc.) are created during construction by
 * {@link #createDebuggerObjects()}, and initialized afterwards by
 * {@link #initDebuggerObjects()}.
 * </p>
 */
public abstract class Debugger
{
	/** If in debug session. */
	private boolean inSession;
	
	/** The current status. */
	private String status;
	
	/** The status listeners. */
	private EventListenerList<StatusListener> statusListeners;
	
	/** The symbols. */
	protected Symbols symbols;
	
	/** The source code. */
	protected SourceCode sourceCode;
	
	/** The registers. */
	public Registers registers;
	
	/** The memory. */
	protected Memory memory;
	
	/** The disassembler. */
	protected Disassembler disassembler;
	
	/** The expression evaluator. */
	protected ExpressionEvaluator expressionEvaluator;
	
	/** The expression evaluator memory. */
	protected Memory expressionEvaluatorMemory;
	
	/** The breakpoints. */
	protected Breakpoints breakpoints;
	
	/** The terminal. */
	protected Terminal terminal;
	
	/** The trace. */
	protected Trace trace;
	
	/**
	 * The value of the program counter register at startup. This is used to
	 * restore the Program Counter when execution is restarted.
	 */
	protected BigInteger initialPCValue;
	
	/** Stoppable flags of the debug actions in progress. */
	private Vector<Boolean> dbgActionsStoppable;
	
	/** The debug event listeners. */
	private EventListenerList<DebugEventListener> debugEventListeners;
	
	/**
	 * The CPU architecture this debugger is associated with.
	 */
	protected Architecture arch;
	
	/**
	 * Instantiates a new debugger.
	 * 
	 * @param arch the arch
	 */
	public Debugger(Architecture arch)
	{
		// createDebuggerObjects runs inside this constructor, so the create methods execute before
		// any subclass field initializers or constructor body. They must not depend on subclass
		// fields.
		this.arch = arch;
		this.inSession = false;
		this.statusListeners = new EventListenerList<StatusListener>();
		this.debugEventListeners = new EventListenerList<DebugEventListener>();
		this.dbgActionsStoppable = new Vector<Boolean>();
		
		// create debugger objects
		this.createDebuggerObjects();
	}
	
	/**
	 * Returns the {@link Architecture} for this debugger.
	 * 
	 * @return the architecture object.
	 */
	public Architecture getArchitecture()
	{
		return this.arch;
	}
	
	/**
	 * String to display in the title.
	 * 
	 * @return the string
	 */
	public String getTitleString()
	{
		// For status "Paused" this gives "[Paused]"; with no status set it is the empty string.
		return this.status != null ? "[" + this.status + "]" : "";
	}
	
	/**
	 * Creates the debugger objects.
	 */
	protected void createDebuggerObjects()
	{
		// Order matters to subclasses: each create method may read only the objects assigned
		// before it. createExpressionEvaluator can use registers and memory, but not breakpoints,
		// terminal or trace.
		this.symbols = this.createSymbols();
		this.sourceCode = this.createSourceCode();
		this.registers = this.createRegisters();
		this.memory = this.createMemory();
		this.disassembler = this.createDisassembler();
		this.expressionEvaluator = this.createExpressionEvaluator();
		// This is a second createMemory call, so the evaluator memory is a separate instance from
		// memory.
		this.expressionEvaluatorMemory = this.createMemory();
		this.breakpoints = this.createBreakpoints();
		this.terminal = this.createTerminal();
		this.trace = this.createTrace();
	}
	
	/**
	 * Initialize debugger objects.
	 * 
	 * @return true, if successful
	 */
	protected boolean initDebuggerObjects()
	{
		// Runs every step, including storing the initial program counter value.
		return this.initDebuggerObjects(true, true, true, true, true, true, true, true, true, true);
	}
	
	/**
	 * Initialize debugger objects.
	 * 
	 * @param initSymbols the init symbols
	 * @param initSourceCode the init source code
	 * @param initRegisters the init registers
	 * @param initMemory the init memory
	 * @param initDisassembler the init disassembler
	 * @param initExpressionEvaluator the init expression evaluator
	 * @param initBreakpoints the init breakpoints
	 * @param initTerminal the init terminal
	 * @param initTrace the init trace
	 * @param initMisc the init misc
	 * @return true, if successful
	 */
	protected boolean initDebuggerObjects(boolean initSymbols,
			boolean initSourceCode, boolean initRegisters, boolean initMemory,
			boolean initDisassembler, boolean initExpressionEvaluator,
			boolean initBreakpoints, boolean initTerminal, boolean initTrace,
			boolean initMisc)
	{
		// Steps run in a fixed order and stop at the first failure, which leaves the status on the
		// failing step's label. Registers must be initialized before the expression evaluator and
		// misc steps, since both read register values.
		if (initSymbols)
		{
			this.setStatus("Init symbols");
			if (!this.initSymbols())
			{
				return false;
			}
		}
		
		if (initSourceCode)
		{
			this.setStatus("Init source code");
			if (!this.initSourceCode())
			{
				return false;
			}
		}
		
		if (initRegisters)
		{
			this.setStatus("Init registers");
			if (!this.initRegisters())
			{
				return false;
			}
		}
		
		if (initMemory)
		{
			this.setStatus("Init memory");
			if (!this.initMemory())
			{
				return false;
			}
		}
		
		if (initDisassembler)
		{
			this.setStatus("Init disassembler");
			if (!this.initDisassembler())
			{
				return false;
			}
		}
		
		if (initExpressionEvaluator)
		{
			this.setStatus("Init expression evaluator");
			if (!this.initExpressionEvaluator())
			{
				return false;
			}
		}
		
		if (initBreakpoints)
		{
			this.setStatus("Init breakpoints");
			if (!this.initBreakpoints())
			{
				return false;
			}
		}
		
		if (initTerminal)
		{
			this.setStatus("Init terminal");
			if (!this.initTerminal())
			{
				return false;
			}
		}
		
		if (initTrace)
		{
			this.setStatus("Init trace");
			if (!this.initTrace())
			{
				return false;
			}
		}
		
		if (initMisc)
		{
			this.setStatus("Init misc");
			if (!this.storeInitialPCValue())
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Start the debugger session.
	 * 
	 * @return true, if successful
	 */
	public boolean startSession()
	{
		// inSession is private, so overrides must call super.startSession and super.endSession for
		// isInSession to change. Architecture relies on isInSession to guard starting, ending and
		// clearing.
		this.inSession = true;
		return true;
	}
	
	/**
	 * Loads the program; does nothing by default.
	 * 
	 * @return false by default
	 */
	public boolean loadProgram(){
		return false;
	}
	
	/**
	 * End the debugger session.
	 * 
	 * @return true, if successful
	 */
	public boolean endSession()
	{
		this.inSession = false;
		return true;
	}
	
	/**
	 * Checks if is in session.
	 * 
	 * @return true, if is in session
	 */
	public boolean isInSession()
	{
		return this.inSession;
	}
	
	/**
	 * Adds a status listener.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void addStatusListener(StatusListener listener)
	{
		this.statusListeners.addListener(listener);
	}
	
	/**
	 * Removes a status listener.
	 * 
	 * @param listener
	 *            the listener.
	 * 
	 * @return <code>true</code> if removed from listener list.
	 */
	public boolean removeStatusListener(StatusListener listener)
	{
		return this.statusListeners.removeListener(listener);
	}
	
	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public String getStatus()
	{
		return this.status;
	}
	
	/**
	 * Sets the status.
	 * 
	 * @param status
	 *            the new status
	 */
	protected void setStatus(String status)
	{
		// Listeners fire only on an actual change, so repeating the same status sends one event.
		// Setting null while the status is already null still fires, because the null check
		// short-circuits.
		if (this.status == null || !this.status.equals(status))
		{
			this.status = status;
			this.onStatusChanged();
		}
	}
	
	/**
	 * On status changed.
	 */
	private void onStatusChanged()
	{
		try
		{
			// Looked up by name and parameter types on each call. A NoSuchMethodException means
			// StatusListener lacks onStatusChanged(Debugger, String), and it is rethrown
			// unchecked.
			this.statusListeners.invoke(StatusListener.class.getMethod(
					"onStatusChanged", Debugger.class, String.class), this,
					this.status);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the symbols.
	 * 
	 * @return the symbols
	 */
	public Symbols getSymbols()
	{
		return this.symbols;
	}
	
	/**
	 * Creates the symbols.
	 * 
	 * @return the symbols
	 */
	protected abstract Symbols createSymbols();
	
	/**
	 * Inits the symbols.
	 * 
	 * @return true, if successful
	 */
	protected boolean initSymbols()
	{
		// import symbol information
		
		if (this.symbols.importSymbols())
		{
			Logger.info("Symbols loaded.");
		}
		else
		{
			Logger.warning("WARNING: No symbols loaded.");
		}
		
		// Missing symbols only log a warning, so this step always succeeds.
		return true;
	}
	
	/**
	 * Returns the source code.
	 * 
	 * @return the source code
	 */
	public SourceCode getSourceCode()
	{
		return this.sourceCode;
	}
	
	/**
	 * Creates the source code.
	 * 
	 * @return the source code
	 */
	protected abstract SourceCode createSourceCode();
	
	/**
	 * Inits the source code.
	 * 
	 * @return true, if successful
	 */
	protected boolean initSourceCode()
	{
		// import source code
		
		if (this.sourceCode.importSourceCode())
		{
			Logger.info("Source code loaded.");
		}
		else
		{
			Logger.warning("WARNING: No source code loaded.");
		}
		
		// Missing source code only logs a warning, so this step always succeeds.
		return true;
	}
	
	/**
	 * Returns the registers.
	 * 
	 * @return the registers
	 */
	public Registers getRegisters()
	{
		return this.registers;
	}
	
	/**
	 * Writes a value to a register.
	 * 
	 * @param id
	 *            the ID of the register.
	 * @param value
	 *            the value to write to the register.
	 * 
	 * @throws DebuggerException
	 *             if there is a problem in writing to a register.
	 */
	public abstract void writeRegisterValue(int id, BigInteger value) throws DebuggerException;
	
	/**
	 * Reads a value from a register.
	 * 
	 * @param id
	 *            the ID of the register.
	 * 
	 * @return the value of register.
	 * 
	 * @throws DebuggerException
	 *             if there is a problem in reading a register.
	 */
	public abstract BigInteger readRegisterValue(int id) throws DebuggerException;
	
	/**
	 * Creates the registers.
	 * 
	 * @return the registers
	 */
	protected abstract Registers createRegisters();
	
	/**
	 * Inits the registers.
	 * 
	 * @return true, if successful
	 */
	protected boolean initRegisters()
	{
		// get initial register values
		
		try{
			this.registers.refreshAllValues();
		}catch (DebuggerException e){
			Logger.error("ERROR: Could not retrieve initial register values."
					+ " (" + e + ")");
			// A failed register read stops initialization, since later steps read these values.
			return false;
		}
		
		// Changed flags are cleared after the first refresh so the initial values are not reported
		// as changes.
		this.registers.clearChangedFlags();

		return true;
	}
	
	/**
	 * Returns the memory.
	 * 
	 * @return the memory
	 */
	public Memory getMemory()
	{
		return this.memory;
	}
	
	/**
	 * Writes multiple values to memory.
	 * 
	 * <p>
	 * The value size is the size of each memory value in bytes (e.g. 4 for 32-bit values). The width of memory access for memory location(s) corresponding to the write should match that of the value size.
	 * </p>
	 *  
	 * @param startAddress
	 *            the start address.
	 * @param values
	 *            the value to write.
	 * @param valueSize
	 *            the size of each value (in bytes).
	 * 
	 * @throws DebuggerException
	 *             if there is a problem in writing to memory.
	 */
	public abstract void writeMemoryValues(BigInteger startAddress,
			BigInteger[] values, int valueSize) throws DebuggerException;
	
	/**
	 * Writes multiple values to memory.
	 * 
	 * @param startAddress
	 *            the start address.
	 * @param endAddress
	 *            the end address.
	 * @param values
	 *            the value to write.
	 * 
	 * @throws IllegalArgumentException
	 *             if parameters results in unequal allocation for the number of
	 *             values.
	 * @throws DebuggerException
	 *             if there is a problem in writing to memory.
	 * 
	 * @see #writeMemoryValues(BigInteger, BigInteger[], int)
	 */
	public void writeMemoryValues(BigInteger startAddress, BigInteger endAddress,
			BigInteger[] values) throws DebuggerException
	{
		// The span is end minus start, with end exclusive, and intValue keeps only its low 32
		// bits. For start 100h, end 108h and two values, the span is 8 and each value is 4 bytes.
		// An empty values array throws ArithmeticException from the remainder.
		int addressSpan = endAddress.subtract(startAddress).intValue();
		
		if (addressSpan % values.length != 0)
		{
			throw new IllegalArgumentException("Parameters results in "
					+ "incomplete values in address span.");
		}
		
		int valueByteSize = addressSpan / values.length;
		this.writeMemoryValues(startAddress, values, valueByteSize);
	}
	
	/**
	 * Retrieves multiple values from memory.
	 * 
	 * <p>
	 * The value size is the size of each memory value in bytes (e.g. 4 for 32-bit values). The width of memory access for memory location(s) corresponding to the read should match that of the value size.
	 * </p>
	 * 
	 * 
	 * @param startAddress
	 *            the start address.
	 * @param length
	 *            the number of values.
	 * @param valueSize
	 *            the size of each value (in bytes).
	 * 
	 * @return the array of values
	 * 
	 * @throws DebuggerException
	 *             if there is a problem in reading from memory.
	 */
	public abstract BigInteger[] readMemoryValues(BigInteger startAddress,
			int length, int valueSize) throws DebuggerException;
	
	/**
	 * Retrieves multiple values from memory.
	 * 
	 * @param startAddress
	 *            the start address.
	 * @param endAddress
	 *            the end address.
	 * @param valueSize
	 *            the size of each value.
	 * 
	 * @return the array of values
	 * 
	 * @throws IllegalArgumentException
	 *             if parameters results in unequal allocation for the number of
	 *             values.
	 * @throws DebuggerException
	 *             if there is a problem in reading from memory.
	 * 
	 * @see #readMemoryValues(BigInteger, int, int)
	 */
	public BigInteger[] readMemoryValues(BigInteger startAddress, BigInteger endAddress,
			int valueSize) throws DebuggerException
	{
		int addressSpan = endAddress.subtract(startAddress).intValue();
		
		// Checked before any device access. For start 100h, end 108h and valueSize 4, two values
		// are read. A span of 6 throws IllegalArgumentException, and a valueSize of 0 throws
		// ArithmeticException.
		if (addressSpan % valueSize != 0)
		{
			throw new IllegalArgumentException("Parameters results in "
					+ "incomplete values in address span.");
		}
		
		int length = addressSpan / valueSize;
		return this.readMemoryValues(startAddress, length, valueSize);
	}
	
	/**
	 * Creates the memory.
	 * 
	 * @return the memory
	 */
	protected abstract Memory createMemory();
	
	/**
	 * Inits the memory.
	 * 
	 * @return true, if successful
	 */
	protected boolean initMemory()
	{
		// initialize memory content checks
		this.memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		
		return true;
	}
	
	/**
	 * Returns the disassembler.
	 * 
	 * @return the disassembler
	 */
	public Disassembler getDisassembler()
	{
		return this.disassembler;
	}
	
	/**
	 * Creates the disassembler.
	 * 
	 * @return the disassembler
	 */
	protected abstract Disassembler createDisassembler();
	
	/**
	 * Inits the disassembler.
	 * 
	 * @return true, if successful
	 */
	protected boolean initDisassembler()
	{
		return true;
	}
	
	/**
	 * Returns the expression evaluator.
	 * 
	 * @return the expression evaluator
	 */
	public ExpressionEvaluator getExpressionEvaluator()
	{
		return this.expressionEvaluator;
	}
	
	/**
	 * Creates the expression evaluator.
	 * 
	 * @return the expression evaluator
	 */
	protected abstract ExpressionEvaluator createExpressionEvaluator();
	
	/**
	 * Inits the expression evaluator.
	 * 
	 * @return true, if successful
	 */
	protected boolean initExpressionEvaluator()
	{
		// update expression evaluator
		this.expressionEvaluator.updateRegisterValues(this.registers);
		
		return true;
	}
	
	/**
	 * Returns the breakpoints.
	 * 
	 * @return the breakpoints
	 */
	public Breakpoints getBreakpoints()
	{
		return this.breakpoints;
	}
	
	/**
	 * Returns the breakpoint types.
	 * 
	 * @return the breakpoint types
	 */
	public abstract int[] getBreakpointTypes();
	
	/**
	 * Returns the breakpoint type name.
	 * 
	 * @param type the type
	 * @return the breakpoint type name
	 */
	public abstract String getBreakpointTypeName(int type);
	
	/**
	 * Sets the breakpoint enabled state.
	 * 
	 * @param breakpoint the breakpoint
	 * @param enabled the enabled
	 * @return true, if successful
	 * @throws DebuggerException the debugger exception
	 */
	public abstract boolean setBreakpointEnabledState(Breakpoint breakpoint,
			boolean enabled) throws DebuggerException;
	
	/**
	 * Creates the breakpoints.
	 * 
	 * @return the breakpoints
	 */
	protected abstract Breakpoints createBreakpoints();
	
	/**
	 * Inits the breakpoints.
	 * 
	 * @return true, if successful
	 */
	protected boolean initBreakpoints()
	{
		return true;
	}
	
	/**
	 * Returns the terminal.
	 * 
	 * @return the terminal
	 */
	public Terminal getTerminal()
	{
		return this.terminal;
	}
	
	/**
	 * Creates the terminal.
	 * 
	 * @return the terminal
	 */
	protected Terminal createTerminal()
	{
		return null;
	}
	
	/**
	 * Inits the terminal.
	 * 
	 * @return true, if successful
	 */
	protected boolean initTerminal()
	{
		// createTerminal returns null by default, so a debugger without a terminal skips the
		// launch and still succeeds.
		if (this.terminal != null)
		{
			this.terminal.launch();
		}
		
		return true;
	}
	
	/**
	 * Returns the trace.
	 * 
	 * @return the trace
	 */
	public Trace getTrace()
	{
		return this.trace;
	}
	
	/**
	 * Creates the trace.
	 * 
	 * @return the trace
	 */
	protected Trace createTrace()
	{
		return null;
	}
	
	/**
	 * Inits the trace.
	 * 
	 * @return true, if successful
	 */
	protected boolean initTrace()
	{
		// createTrace returns null by default. When present, the trace is launched before it is
		// enabled.
		if (this.trace != null)
		{
			this.trace.launch();
			this.trace.setEnabled(true);
		}
		
		return true;
	}
	
	/**
	 * Store initial pc value.
	 * 
	 * @return true, if successful
	 */
	protected boolean storeInitialPCValue()
	{
		// Reads the value held by the registers object rather than the target, so it must run
		// after initRegisters has refreshed it. restartExec writes this value back.
		this.initialPCValue = this.registers.getValue(this.registers.getProgramCounter());
		
		return true;
	}
	
	/**
	 * Returns the initial value of the Program Counter.
	 * 
	 * @return the initial PC value.
	 */
	public BigInteger getInitialPCValue()
	{
		return this.initialPCValue;
	}
	
	/**
	 * Singlesteps the execution of a program.
	 * 
	 * <p>
	 * The instruction will be completed before allowing another instruction to
	 * start.
	 * </p>
	 * 
	 * @throws DebuggerException
	 *             if there is an error in stepping.
	 */
	public abstract void singleStepExec() throws DebuggerException;
	
	/**
	 * Starts the continuous execution of a program.
	 * 
	 * <p>
	 * Once started, execution can run until forced to stop.
	 * </p>
	 * 
	 * @throws DebuggerException
	 *             if an error occurs while trying to start continuous program
	 *             execution.
	 */
	public abstract void continueExec() throws DebuggerException;
	
	/**
	 * Stops the execution of a program.
	 * 
	 * @throws DebuggerException
	 *             if an error occurs while trying to stop program execution.
	 */
	public abstract void stopExec() throws DebuggerException;
	
	/**
	 * Runs until a boolean expression is evaluated to true.
	 * 
	 * <p>
	 * The condition should be checked after each instruction is complete.
	 * Execution runs until the condition has been satisfied, or until forced
	 * to stop.
	 * </p>
	 * 
	 * @param expression
	 *            the expression to check for truth.
	 * 
	 * @throws DebuggerException
	 *             if an error occurs while attempting to run until the
	 *             expression is true.
	 */
	public abstract void runUntilExec(Expression expression)
			throws DebuggerException;
	
	/**
	 * Restarts the execution of a program.
	 * 
	 * <p>
	 * By default, the Program Counter is set back to its initial value.
	 * </p>
	 * 
	 * @throws DebuggerException
	 *             if an error occurs while trying to restart program
	 *             execution.
	 */
	public void restartExec() throws DebuggerException
	{
		// Only the program counter is restored; memory and the other registers keep their current
		// values.
		this.registers.setValue(this.registers.getProgramCounter(),
				this.initialPCValue);
	}
	
	/**
	 * Places the CPU and entire system into its initial reset state.
	 * 
	 * <p>
	 * Reinitializes any values in the CPU that are normally initialized when
	 * the CPU is given an external RESET signal. Note that this may or may not
	 * be enough to make a program re-enterable. The program should do this when
	 * necessary on it's own.
	 * </p>
	 * 
	 * @return <code>true</code> if system successfully reset.
	 */
	public abstract boolean resetSystem();
	
	/**
	 * Start a debug action.
	 * 
	 * @param stoppable
	 *            whether the current action can be stopped by the user.
	 */
	public void startDebugAction(boolean stoppable)
	{
		// Actions nest as a stack: each start pushes one flag and each end pops the most recent
		// one, so every start must be paired with an end.
		this.dbgActionsStoppable.add(stoppable);
		this.onDebugActionStart();
	}
	
	/**
	 * End a debug action.
	 */
	public void endDebugAction()
	{
		// Ending with no action in progress throws ArrayIndexOutOfBoundsException.
		this.dbgActionsStoppable
				.removeElementAt(this.dbgActionsStoppable.size() - 1);
		this.onDebugActionEnd();
	}
	
	/**
	 * Checks if debug actions are in progress.
	 * 
	 * @return <code>true</code> if debug actions in progress.
	 */
	public boolean areDebugActionsInProgress()
	{
		return this.dbgActionsStoppable.size() > 0;
	}
	
	/**
	 * Checks if debug actions are stoppable.
	 * 
	 * @return <code>true</code> if ALL debug actions that are in progress are
	 *         stoppable.
	 */
	public boolean areDebugActionsStoppable()
	{
		// Returns true when no actions are in progress, and one non-stoppable action makes the
		// whole stack unstoppable. Elements are always boxed primitives, so unboxing never meets
		// null.
		boolean stoppable = true;
		
		// check if all debug actions are stoppable
		Iterator<Boolean> stoppableIter = this.dbgActionsStoppable.iterator();
		while (stoppableIter.hasNext())
		{
			stoppable &= stoppableIter.next();
		}
		
		return stoppable;
	}
	
	/**
	 * Adds a debug event listener.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void addDebugEventListener(DebugEventListener listener)
	{
		this.debugEventListeners.addListener(listener);
	}
	
	/**
	 * Removes a debug event listener.
	 * 
	 * @param listener
	 *            the listener.
	 * 
	 * @return <code>true</code> if removed from listener list.
	 */
	public boolean removeDebugEventListener(DebugEventListener listener)
	{
		return this.debugEventListeners.removeListener(listener);
	}
	
	/**
	 * On debug action start.
	 */
	protected void onDebugActionStart()
	{
		// always clears expression evaluator memory
		this.expressionEvaluator.getMemory().clear();
		
		// send debug events
		try
		{
			// Evaluator memory is cleared before listeners run, so expression values are read
			// afresh for each action.
			this.debugEventListeners.invoke(DebugEventListener.class.getMethod(
					"onDebugActionStart", Debugger.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * On debug action end.
	 */
	protected void onDebugActionEnd()
	{
		// update expression evaluation information
		this.expressionEvaluator.updateRegisterValues(this.registers);
		
		// send debug events
		try
		{
			// Register values are pushed to the evaluator before listeners run, so listeners see
			// the values left by the action.
			this.debugEventListeners.invoke(DebugEventListener.class.getMethod(
					"onDebugActionEnd", Debugger.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * On single step start.
	 */
	protected void onSingleStepStart()
	{
		// before running:
		// 1. enable memory difference checks to recent memory read operations
		// 2. update status
		// 3. start debug action
		this.memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		// Event order on start is memory mode, then status Running, then startDebugAction firing
		// onDebugActionStart, and last the single-step event. Listeners therefore see the generic
		// action start first.
		this.setStatus("Running");
		this.startDebugAction(true);
		
		// send debug events
		try
		{
			this.debugEventListeners.invoke(DebugEventListener.class.getMethod(
					"onSingleStepStart", Debugger.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * On single step end.
	 */
	protected void onSingleStepEnd()
	{
		// after running:
		// 1. end debug action
		// 2. update status
		// 3. enable memory difference checks to recent memory read operations
		this.endDebugAction();
		// endDebugAction fires onDebugActionEnd before the status becomes Paused and before the
		// single-step end event.
		this.setStatus("Paused");
		this.memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		
		// send debug events
		try
		{
			this.debugEventListeners.invoke(DebugEventListener.class.getMethod(
					"onSingleStepEnd", Debugger.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * On continue start.
	 */
	protected void onContinueStart()
	{
		// before running:
		// 1. enable memory difference checks to recent memory read operations
		// 2. update status
		// 3. start debug action
		this.memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		// Same order as a single step. Every onContinueStart must be matched by onContinueEnd to
		// keep the action stack balanced.
		this.setStatus("Running");
		this.startDebugAction(true);
		
		// send debug events
		try
		{
			this.debugEventListeners.invoke(DebugEventListener.class.getMethod(
					"onContinueStart", Debugger.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * On continue end.
	 * 
	 * @param forcedHalt
	 *            if the continue was forcibly halted.
	 */
	protected void onContinueEnd(boolean forcedHalt)
	{
		// after running:
		// 1. end debug action
		// 2. update status
		// 3. enable memory difference checks to recent memory read operations
		this.endDebugAction();
		this.setStatus("Paused");
		this.memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
		
		// send debug events
		try
		{
			// The lookup uses boolean.class, so the listener method must take a primitive boolean,
			// not a Boolean.
			this.debugEventListeners.invoke(DebugEventListener.class.getMethod(
					"onContinueEnd", Debugger.class, boolean.class), this,
					forcedHalt);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * On system reset.
	 */
	protected void onSystemReset()
	{
		// send debug events
		try
		{
			// Unlike the step and continue hooks, this only sends the event and touches neither
			// the status nor the action stack.
			this.debugEventListeners.invoke(DebugEventListener.class.getMethod(
					"onSystemReset", Debugger.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
}
