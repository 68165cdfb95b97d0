package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.memory.Memory;

/**
 * Evaluates expressions against the debugger's registers, symbols and memory.
 */
public class ExpressionEvaluator
{
	private final Debugger debugger;
	
	private final Memory memory;
	
	public ExpressionEvaluator(Debugger debugger, Memory memory)
	{
		this.debugger = debugger;
		this.memory = memory;
	}
	
	/**
	 * Takes the register values that expressions see.
	 */
	public void updateRegisterValues(Registers registers)
	{
		// TODO issue 7
	}
	
	/**
	 * Returns the memory that expressions read.
	 */
	public Memory getMemory()
	{
		return this.memory;
	}
	
	/**
	 * Evaluates an expression.
	 * 
	 * @throws DebuggerException
	 *             with the reason, if the expression does not parse, names
	 *             something unknown or cannot be read.
	 */
	public BigInteger evaluate(Expression expression) throws DebuggerException
	{
		// TODO issue 7
		throw new DebuggerException("Not implemented: " + expression);
	}
}
