package monitor.ui;

import monitor.ui.docking.DockableWindow;

/**
 * The Terminal window.
 */
public class TerminalWindow extends DockableWindow
{
	// TODO issue 9
	public TerminalWindow(String name)
	{
		super(name, "Terminal");
	}
}
