package monitor.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.math.BigInteger;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.docking.DockableWindow;

/**
 * A dockable window that shows a table of the debugger's state: it follows the
 * sessions and is updated after each debug action.
 */
public abstract class DebugWindow extends DockableWindow implements SessionListener, DebugEventListener
{
	/** The architecture whose debugger the window shows. */
	protected final Architecture arch;
	
	/**
	 * Creates the window and makes it follow the architecture's sessions.
	 */
	protected DebugWindow(String name, String title)
	{
		super(name, title);
		this.arch = UIManager.getInstance().getArchitecture();
		this.arch.addSessionListener(this);
	}
	
	/**
	 * Updates what the window shows; runs on the thread of the session or
	 * debug event.
	 */
	protected abstract void update();
	
	/**
	 * Puts a table in the window, with a row of buttons above it.
	 */
	protected void setContent(JTable table, JButton... buttons)
	{
		JPanel panel = new JPanel(new BorderLayout());
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		for (JButton button : buttons)
		{
			bar.add(button);
		}
		panel.add(bar, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		setContentPane(panel);
	}
	
	/**
	 * Creates a small button that runs an action.
	 */
	protected static JButton button(String text, Runnable action)
	{
		JButton button = new JButton(text);
		button.setMargin(new Insets(1, 6, 1, 6));
		button.addActionListener(e -> action.run());
		return button;
	}
	
	/**
	 * Shows an error message in a dialog named like the window.
	 */
	protected void showError(String message)
	{
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Formats an address as padded hex.
	 */
	protected String toHex(BigInteger address)
	{
		return this.arch.convertMemoryAddressValueToString(address, NumberFormat.HEX, true, true);
	}
	
	/** Follows the debug events of the session's debugger. */
	public void onSessionPreStart(Architecture arch)
	{
		arch.getDebugger().addDebugEventListener(this);
	}
	
	/** Updates the window. */
	public void onSessionStart(Architecture arch)
	{
		update();
	}
	
	/** Does nothing. */
	public void onSessionPreEnd(Architecture arch)
	{
	}
	
	/** Stops following the debugger and updates the window. */
	public void onSessionEnd(Architecture arch)
	{
		arch.getDebugger().removeDebugEventListener(this);
		update();
	}
	
	/** Updates the window. */
	public void onSessionClear(Architecture arch)
	{
		update();
	}
	
	/** Does nothing. */
	public void onDebugActionStart(Debugger debugger)
	{
	}
	
	/** Updates the window. */
	public void onDebugActionEnd(Debugger debugger)
	{
		update();
	}
	
	/** Does nothing. */
	public void onSingleStepStart(Debugger debugger)
	{
	}
	
	/** Does nothing. */
	public void onSingleStepEnd(Debugger debugger)
	{
	}
	
	/** Does nothing. */
	public void onContinueStart(Debugger debugger)
	{
	}
	
	/** Does nothing. */
	public void onContinueEnd(Debugger debugger, boolean forcedHalt)
	{
	}
	
	/** Updates the window. */
	public void onSystemReset(Debugger debugger)
	{
		update();
	}
	
	/**
	 * A read-only table of rows, replaced as a whole on the Swing thread.
	 */
	protected static class RowModel extends AbstractTableModel
	{
		private final String[] columns;
		
		private List<Object[]> rows = List.of();
		
		/**
		 * Creates the model with its column names.
		 */
		public RowModel(String... columns)
		{
			this.columns = columns;
		}
		
		/**
		 * Replaces the rows; call on the Swing thread.
		 */
		public void setRows(List<Object[]> rows)
		{
			this.rows = rows;
			fireTableDataChanged();
		}
		
		public int getRowCount()
		{
			return this.rows.size();
		}
		
		public int getColumnCount()
		{
			return this.columns.length;
		}
		
		@Override
		public String getColumnName(int column)
		{
			return this.columns[column];
		}
		
		public Object getValueAt(int row, int column)
		{
			return this.rows.get(row)[column];
		}
	}
}
