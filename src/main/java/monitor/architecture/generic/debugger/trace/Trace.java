package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;

/**
 * The execution trace of a session: the address of each instruction that a
 * single step executed and each address where a continue stopped.
 */
public class Trace
{
	protected final Debugger debugger;
	
	private final List<BigInteger> addresses = new ArrayList<BigInteger>();
	
	private boolean enabled;
	
	public Trace(Debugger debugger)
	{
		this.debugger = debugger;
	}
	
	/**
	 * Starts a new trace.
	 */
	public synchronized void launch()
	{
		this.addresses.clear();
	}
	
	public synchronized void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Records an address while the trace is enabled.
	 */
	public synchronized void record(BigInteger address)
	{
		if (this.enabled)
		{
			this.addresses.add(address);
		}
	}
	
	/**
	 * Returns the addresses recorded, oldest first.
	 */
	public synchronized List<BigInteger> getAddresses()
	{
		return new ArrayList<BigInteger>(this.addresses);
	}
}
