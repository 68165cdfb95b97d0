package monitor.ui;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.docking.DockableWindow;

/**
 * The Terminal window: what the session's JTAG UART terminal prints; keys
 * typed in it are sent to the terminal.
 */
public class TerminalWindow extends DockableWindow implements SessionListener, Terminal.Listener
{
	private final JTextArea text = new JTextArea();
	
	/** The terminal of the session, or <code>null</code>. */
	private volatile Terminal terminal;
	
	/**
	 * Creates the window and makes it follow the sessions.
	 */
	public TerminalWindow(String name)
	{
		super(name, "Terminal");
		this.text.setEditable(false);
		this.text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		this.text.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				send(e.getKeyChar());
			}
		});
		setContentPane(new JScrollPane(this.text));
		UIManager.getInstance().getArchitecture().addSessionListener(this);
	}
	
	/**
	 * Sends a typed key to the terminal, if the session has one.
	 */
	private void send(char key)
	{
		Terminal terminal = this.terminal;
		if (terminal != null)
		{
			try
			{
				terminal.send(String.valueOf(key));
			}
			catch (IOException e)
			{
				Logger.error("ERROR: Could not send to the terminal. (" + e.getMessage() + ")");
			}
		}
	}
	
	/** Appends the terminal's output. */
	public void onTerminalOutput(Terminal terminal, String output)
	{
		SwingUtilities.invokeLater(() -> {
			this.text.append(output);
			this.text.setCaretPosition(this.text.getDocument().getLength());
		});
	}
	
	/** Follows the terminal of the session's debugger. */
	public void onSessionPreStart(Architecture arch)
	{
		this.terminal = arch.getDebugger().getTerminal();
		if (this.terminal != null)
		{
			this.terminal.addListener(this);
		}
	}
	
	/** Does nothing. */
	public void onSessionStart(Architecture arch)
	{
	}
	
	/** Does nothing. */
	public void onSessionPreEnd(Architecture arch)
	{
	}
	
	/** Stops following the terminal. */
	public void onSessionEnd(Architecture arch)
	{
		if (this.terminal != null)
		{
			this.terminal.removeListener(this);
			this.terminal = null;
		}
	}
	
	/** Does nothing. */
	public void onSessionClear(Architecture arch)
	{
	}
}
