package monitor.ui;

import monitor.ui.docking.DockableWindow;

/**
 * The Watches window.
 */
public class WatchWindow extends DockableWindow
{
	// TODO issue 9
	public WatchWindow(String name)
	{
		super(name, "Watches");
	}
}
