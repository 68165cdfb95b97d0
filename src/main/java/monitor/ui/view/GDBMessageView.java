package monitor.ui.view;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.MessageWindow;

/**
 * The command line of the GDB Server window: Enter sends the line to the GDB
 * server as one packet and shows the reply in the window.
 */
public class GDBMessageView extends JPanel
{
	private static final Color REPLY_COLOR = new Color(0, 0, 160);
	
	private final Nios2 arch;
	
	private final JTextField command = new JTextField();
	
	/**
	 * Creates the command line.
	 */
	public GDBMessageView(Nios2 arch)
	{
		super(new BorderLayout(4, 0));
		this.arch = arch;
		add(new JLabel(" Command:"), BorderLayout.WEST);
		add(this.command, BorderLayout.CENTER);
		this.command.addActionListener(e -> send());
	}
	
	/**
	 * Sends the command line through the session's debugger, off the Swing
	 * thread; without a session it is refused.
	 */
	private void send()
	{
		Debugger debugger = this.arch.getDebugger();
		if (debugger == null || !debugger.isInSession())
		{
			JOptionPane.showMessageDialog(this, "There is no debugging session to send the command to.",
					"GDB Server", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String packet = this.command.getText();
		this.command.setText("");
		Logger.Output output = (Logger.Output) SwingUtilities.getAncestorOfClass(MessageWindow.class, this);
		Thread sender = new Thread(() -> {
			output.writeLine("> " + packet, Logger.MSG_INFO_COLOR);
			try
			{
				output.writeLine("< " + ((NGDBDebugger) debugger).sendRawCommand(packet), REPLY_COLOR);
			}
			catch (DebuggerException e)
			{
				output.writeLine("ERROR: " + e.getMessage(), Logger.MSG_ERROR_COLOR);
			}
			((NUserInterface) this.arch.getUserInterface()).handleGDBUserInput();
		}, "gdb command");
		sender.setDaemon(true);
		sender.start();
	}
}
