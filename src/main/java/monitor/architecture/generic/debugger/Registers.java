package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The registers of the target CPU: names, the values last read and which of
 * them changed with the last refresh. A register's id is its index, which is
 * also its number for {@link Debugger#readRegisterValue(int)}.
 */
public class Registers
{
	private final Debugger debugger;
	
	private final String[] names;
	
	private final int programCounter;
	
	private final BigInteger[] values;
	
	private final boolean[] changed;
	
	/**
	 * @param debugger
	 *            the debugger that reads and writes the registers.
	 * @param names
	 *            the register names, by id.
	 * @param programCounter
	 *            the id of the program counter.
	 */
	public Registers(Debugger debugger, String[] names, int programCounter)
	{
		this.debugger = debugger;
		this.names = names;
		this.programCounter = programCounter;
		this.values = new BigInteger[names.length];
		this.changed = new boolean[names.length];
	}
	
	public int getCount()
	{
		return this.names.length;
	}
	
	public String getName(int id)
	{
		return this.names[id];
	}
	
	/**
	 * Returns the id of the program counter.
	 */
	public int getProgramCounter()
	{
		return this.programCounter;
	}
	
	/**
	 * Returns the value last read, or <code>null</code> before the first read.
	 */
	public synchronized BigInteger getValue(int id)
	{
		return this.values[id];
	}
	
	/**
	 * Checks if the register changed with the last refresh.
	 */
	public synchronized boolean isChanged(int id)
	{
		return this.changed[id];
	}
	
	/**
	 * Reads every register from the target; a register whose value differs
	 * from the one read before is flagged changed.
	 */
	public void refreshAllValues() throws DebuggerException
	{
		BigInteger[] newValues = new BigInteger[this.names.length];
		for (int i = 0; i < newValues.length; i++)
		{
			newValues[i] = this.debugger.readRegisterValue(i);
		}
		synchronized (this)
		{
			for (int i = 0; i < newValues.length; i++)
			{
				this.changed[i] = this.values[i] != null && !this.values[i].equals(newValues[i]);
				this.values[i] = newValues[i];
			}
		}
	}
	
	public synchronized void clearChangedFlags()
	{
		Arrays.fill(this.changed, false);
	}
	
	/**
	 * Writes a value to a register of the target.
	 */
	public void setValue(int id, BigInteger value) throws DebuggerException
	{
		this.debugger.writeRegisterValue(id, value);
		synchronized (this)
		{
			this.values[id] = value;
		}
	}
}
