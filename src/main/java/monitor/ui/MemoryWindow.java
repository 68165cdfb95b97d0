package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.memory.MemoryView;

/**
 * The Memory window.
 */
public class MemoryWindow extends DockableWindow
{
	private final MemoryView memoryView;
	
	public MemoryWindow(String name)
	{
		super(name, "Memory");
		this.memoryView = new MemoryView();
		setContentPane(this.memoryView);
	}
	
	/**
	 * Returns the view of the memory.
	 */
	public MemoryView getMemoryView()
	{
		return this.memoryView;
	}
}
