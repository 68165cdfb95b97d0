/*
 * Shows a disassembly view in a dockable window titled Disassembly and hands out that same view
 * for use elsewhere.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;

/**
 * The Disassembly window.
 */
public class DisassemblyWindow extends DockableWindow
{
	private final DisassemblyView disassemblyView;
	
	public DisassemblyWindow(String name)
	{
		super(name, "Disassembly");
		this.disassemblyView = new DisassemblyView();
		setContentPane(this.disassemblyView);
	}
	
	/**
	 * Returns the view of the instructions.
	 */
	public DisassemblyView getDisassemblyView()
	{
		return this.disassemblyView;
	}
}
