package monitor.architecture.nios2.debugger;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.architecture.nios2.debugger.instruction.NDisassembler;

/**
 * The Nios II debugger.
 */
public class NDebugger extends NGDBDebugger {
	public NDebugger(Nios2 arch) {
		super(arch);
	}

	// TODO issues 6, 7
	public boolean loadProgram() {
		return false;
	}

	public void registerLoggerOutput(Logger.Output output) {
	}

	public void unregisterLoggerOutput(Logger.Output output) {
	}

	public boolean resetSystem() {
		return false;
	}

	public void runUntilExec(Expression expression) throws DebuggerException {
		throw new DebuggerException("Not implemented.");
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
		return new Registers(this, new String[] { "pc" }, 0);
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
}
