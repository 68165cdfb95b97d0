package monitor.ui.view;

import javax.swing.JPanel;

import monitor.architecture.nios2.Nios2;

/**
 * The command line of the GDB Server window.
 */
public class GDBMessageView extends JPanel
{
	// TODO issue 9
	public GDBMessageView(Nios2 arch)
	{
	}
}
