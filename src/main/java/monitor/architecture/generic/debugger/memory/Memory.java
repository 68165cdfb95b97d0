package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;

/**
 * The target's memory as the views see it.
 * 
 * <p>
 * Values read are kept byte by byte until the operation mode is set again. In
 * the {@link DiffMode#DO_DIFF} mode the values read so far become the "before"
 * values, the next read fetches from the target, and a byte that then differs
 * from its "before" value is flagged changed.
 * </p>
 */
public class Memory
{
	/**
	 * Whether reads are compared with the values read before.
	 */
	public enum DiffMode
	{
		NO_DIFF, DO_DIFF
	}
	
	private final Debugger debugger;
	
	private final Map<Long, Integer> current = new HashMap<Long, Integer>();
	
	private final Map<Long, Integer> before = new HashMap<Long, Integer>();
	
	private DiffMode diffMode = DiffMode.NO_DIFF;
	
	public Memory(Debugger debugger)
	{
		this.debugger = debugger;
	}
	
	/**
	 * Sets the operation mode.
	 * 
	 * @param refresh
	 *            if the values read so far are dropped, so that the next read
	 *            fetches from the target.
	 * @param diffMode
	 *            whether the next reads are compared with the values read so
	 *            far.
	 */
	public synchronized void setOperationMode(boolean refresh, DiffMode diffMode)
	{
		this.diffMode = diffMode;
		if (diffMode == DiffMode.DO_DIFF)
		{
			this.before.putAll(this.current);
		}
		else
		{
			this.before.clear();
		}
		if (refresh)
		{
			this.current.clear();
		}
	}
	
	/**
	 * Forgets every value read.
	 */
	public synchronized void clear()
	{
		this.current.clear();
		this.before.clear();
	}
	
	/**
	 * Reads a value of a given size (in bytes).
	 */
	public BigInteger read(BigInteger address, int size) throws DebuggerException
	{
		return read(address, 1, size)[0];
	}
	
	/**
	 * Reads consecutive values of a given size (in bytes).
	 * 
	 * @param startAddress
	 *            the address of the first value.
	 * @param count
	 *            the number of values.
	 * @param size
	 *            the size of each value.
	 * @return the values.
	 */
	public synchronized BigInteger[] read(BigInteger startAddress, int count, int size)
			throws DebuggerException
	{
		long start = startAddress.longValue();
		if (!isCached(start, count * size))
		{
			BigInteger[] fetched = this.debugger.readMemoryValues(startAddress, count, size);
			for (int i = 0; i < count; i++)
			{
				store(start + (long) i * size, fetched[i], size);
			}
		}
		BigInteger[] values = new BigInteger[count];
		for (int i = 0; i < count; i++)
		{
			values[i] = compose(start + (long) i * size, size, this.current);
		}
		return values;
	}
	
	/**
	 * Checks if a value read differs from its value before the last
	 * {@link DiffMode#DO_DIFF} refresh.
	 */
	public synchronized boolean isChanged(BigInteger address, int size)
	{
		if (this.diffMode != DiffMode.DO_DIFF)
		{
			return false;
		}
		long start = address.longValue();
		for (long a = start; a < start + size; a++)
		{
			Integer now = this.current.get(a);
			Integer then = this.before.get(a);
			if (now != null && then != null && !now.equals(then))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isCached(long start, int length)
	{
		for (long a = start; a < start + length; a++)
		{
			if (!this.current.containsKey(a))
			{
				return false;
			}
		}
		return true;
	}
	
	private boolean isLittleEndian()
	{
		return this.debugger.getArchitecture().getEndianness() == Endianness.LITTLE;
	}
	
	private void store(long address, BigInteger value, int size)
	{
		for (int i = 0; i < size; i++)
		{
			int shift = isLittleEndian() ? i : size - 1 - i;
			this.current.put(address + i, value.shiftRight(shift * 8).intValue() & 0xFF);
		}
	}
	
	private BigInteger compose(long address, int size, Map<Long, Integer> bytes)
	{
		BigInteger value = BigInteger.ZERO;
		for (int i = 0; i < size; i++)
		{
			int shift = isLittleEndian() ? i : size - 1 - i;
			value = value.or(BigInteger.valueOf(bytes.get(address + i)).shiftLeft(shift * 8));
		}
		return value;
	}
}
