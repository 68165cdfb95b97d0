package monitor.architecture.generic.debugger;

import java.awt.Color;

/**
 * The message types of the debugger, for {@link monitor.Logger}.
 */
public final class DebuggerOutput
{
	public static final Object INFO = new Object();
	
	public static final Object WARNING = new Object();
	
	public static final Object ERROR = new Object();
	
	/** A run stopped by the user. */
	public static final Object FORCED_HALT = new Object();
	
	/** A run stopped at a breakpoint. */
	public static final Object BREAKPOINT = new Object();
	
	public static final Color DEFAULT_INFO_COLOR = new Color(0, 0, 160);
	
	public static final Color DEFAULT_WARNING_COLOR = new Color(255, 128, 0);
	
	public static final Color DEFAULT_ERROR_COLOR = Color.RED;
	
	public static final Color DEFAULT_FORCED_HALT_COLOR = new Color(160, 0, 160);
	
	public static final Color DEFAULT_BREAKPOINT_COLOR = new Color(0, 128, 0);
	
	private DebuggerOutput()
	{
	}
}
