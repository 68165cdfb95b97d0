package monitor.ui;

import monitor.ui.docking.DockableWindow;

/**
 * The Breakpoints window.
 */
public class BreakpointWindow extends DockableWindow
{
	// TODO issue 9
	public BreakpointWindow(String name)
	{
		super(name, "Breakpoints");
	}
}
