package monitor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import monitor.Logger;
import monitor.ui.docking.DockableWindow;

/**
 * A dockable window that shows colored message lines, with an optional panel
 * below them.
 */
public class MessageWindow extends DockableWindow implements Logger.Output
{
	private final JTextPane textPane;
	
	public MessageWindow(String name, String title)
	{
		this(name, title, null);
	}
	
	/**
	 * @param extra
	 *            a panel shown below the messages, or <code>null</code>.
	 */
	public MessageWindow(String name, String title, JPanel extra)
	{
		super(name, title);
		this.textPane = new JTextPane();
		this.textPane.setEditable(false);
		this.textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(this.textPane), BorderLayout.CENTER);
		if (extra != null)
		{
			panel.add(extra, BorderLayout.SOUTH);
		}
		setContentPane(panel);
	}
	
	/**
	 * Appends a line in a color, on the Swing thread.
	 */
	public void writeLine(final String text, final Color color)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				SimpleAttributeSet attributes = new SimpleAttributeSet();
				StyleConstants.setForeground(attributes, color);
				StyledDocument doc = MessageWindow.this.textPane.getStyledDocument();
				try
				{
					doc.insertString(doc.getLength(), text + "\n", attributes);
				}
				catch (BadLocationException e)
				{
					throw new IllegalStateException(e);
				}
				MessageWindow.this.textPane.setCaretPosition(doc.getLength());
			}
		});
	}
	
	/**
	 * Returns the text pane holding the messages.
	 */
	public JTextPane getTextPane()
	{
		return this.textPane;
	}
}
