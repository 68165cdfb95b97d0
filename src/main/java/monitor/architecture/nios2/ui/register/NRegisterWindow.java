package monitor.architecture.nios2.ui.register;

import monitor.ui.docking.DockableWindow;

/**
 * The Registers window.
 */
public class NRegisterWindow extends DockableWindow {
	// TODO issue 8
	public NRegisterWindow(String name) {
		super(name, "Registers");
	}
}
