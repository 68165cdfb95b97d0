package monitor.architecture.generic.debugger.breakpoint;

/**
 * A breakpoint address that the breakpoint's type does not allow.
 */
public class BreakpointAddressException extends Exception
{
	public BreakpointAddressException(String message)
	{
		super(message);
	}
}
