package monitor.ui;

import monitor.ui.docking.DockableWindow;

/**
 * The Trace window.
 */
public class TraceWindow extends DockableWindow
{
	// TODO issue 9
	public TraceWindow(String name)
	{
		super(name, "Trace");
	}
}
