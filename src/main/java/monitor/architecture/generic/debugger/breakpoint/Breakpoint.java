package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

/**
 * A breakpoint at an address. Whether it is set in the target is its enabled
 * state, which {@link monitor.architecture.generic.debugger.Debugger#setBreakpointEnabledState}
 * changes.
 */
public abstract class Breakpoint
{
	private final Breakpoints breakpoints;
	
	private final BigInteger address;
	
	private boolean enabled;
	
	public Breakpoint(Breakpoints breakpoints, BigInteger address)
	{
		this.breakpoints = breakpoints;
		this.address = address;
	}
	
	public Breakpoints getBreakpoints()
	{
		return this.breakpoints;
	}
	
	public BigInteger getAddress()
	{
		return this.address;
	}
	
	/**
	 * Returns the breakpoint type, one of the debugger's breakpoint types.
	 */
	public abstract int getType();
	
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	/**
	 * Records the enabled state; the debugger calls this once the target has
	 * the change.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
