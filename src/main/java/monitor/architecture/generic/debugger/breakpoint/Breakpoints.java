package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monitor.architecture.generic.debugger.Debugger;

/**
 * The list of the user's breakpoints.
 */
public class Breakpoints
{
	private final Debugger debugger;
	
	private final List<Breakpoint> list = new CopyOnWriteArrayList<Breakpoint>();
	
	public Breakpoints(Debugger debugger)
	{
		this.debugger = debugger;
	}
	
	public Debugger getDebugger()
	{
		return this.debugger;
	}
	
	public void add(Breakpoint breakpoint)
	{
		this.list.add(breakpoint);
	}
	
	/**
	 * @return <code>true</code> if the breakpoint was in the list.
	 */
	public boolean remove(Breakpoint breakpoint)
	{
		return this.list.remove(breakpoint);
	}
	
	/**
	 * Returns the breakpoints in the order they were added.
	 */
	public List<Breakpoint> getList()
	{
		return this.list;
	}
	
	/**
	 * Finds a breakpoint of a type at an address.
	 * 
	 * @return the breakpoint, or <code>null</code>.
	 */
	public Breakpoint find(BigInteger address, int type)
	{
		for (Breakpoint breakpoint : this.list)
		{
			if (breakpoint.getAddress().equals(address) && breakpoint.getType() == type)
			{
				return breakpoint;
			}
		}
		return null;
	}
}
