package monitor.ui.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.UIManager;
import monitor.ui.docking.DockableWindow;

/**
 * A table of the target's state that follows the debugging session: empty
 * without a session, read again on the Swing thread after the session starts
 * and after each step, continue, system reset and other debug action. Its
 * actions are enabled only while a session is in progress and no debug action
 * runs; marked cells are drawn in red.
 */
public abstract class DebugView extends JPanel implements SessionListener, DebugEventListener
{
	/** The color of marked cells. */
	public static final Color MARK_COLOR = Color.RED;
	
	protected final Architecture arch = UIManager.getInstance().getArchitecture();
	
	protected final JTable table;
	
	private Object[] eventIds;
	
	/** The debugger of the session since its pre-start, or <code>null</code>. */
	private volatile Debugger debugger;
	
	/** If a step or continue runs; its own end event then reads the target. */
	private volatile boolean stepping;
	
	/** The model of the table, drawn from the view's methods. */
	protected final AbstractTableModel model = new AbstractTableModel()
	{
		public int getColumnCount()
		{
			return getColumnNames().length;
		}
		
		public String getColumnName(int column)
		{
			return getColumnNames()[column];
		}
		
		public int getRowCount()
		{
			return rowCount();
		}
		
		public Object getValueAt(int row, int column)
		{
			return getCell(row, column);
		}
		
		public boolean isCellEditable(int row, int column)
		{
			return isIdle() && isEditable(row, column);
		}
		
		public void setValueAt(Object value, int row, int column)
		{
			edit(row, column, value.toString().trim());
		}
	};
	
	public DebugView()
	{
		super(new BorderLayout());
		this.table = new JTable()
		{
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
			{
				Component cell = super.prepareRenderer(renderer, row, column);
				if (!isCellSelected(row, column))
				{
					cell.setForeground(isMarked(row, column) ? MARK_COLOR : getForeground());
				}
				return cell;
			}
		};
		this.table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(new JScrollPane(this.table), BorderLayout.CENTER);
	}
	
	/**
	 * Shows the table and starts following the session; called once the view
	 * is built.
	 * 
	 * @param ids
	 *            the ids of the view's actions.
	 */
	protected void start(Object... ids)
	{
		this.eventIds = ids;
		this.table.setModel(this.model);
		this.arch.addSessionListener(this);
		post(false);
	}
	
	/**
	 * Brings the window of the view to the front.
	 */
	protected void showWindow()
	{
		((DockableWindow) SwingUtilities.getAncestorOfClass(DockableWindow.class, this))
				.showWindow();
	}
	
	/**
	 * Returns the debugger of the session in progress, or <code>null</code>.
	 */
	protected Debugger getDebugger()
	{
		Debugger current = this.debugger;
		return current != null && current.isInSession() ? current : null;
	}
	
	/**
	 * Checks if a session is in progress with no debug action running.
	 */
	protected boolean isIdle()
	{
		Debugger current = getDebugger();
		return current != null && !current.areDebugActionsInProgress();
	}
	
	/**
	 * Shows the state of the target, or nothing. Called on the Swing thread.
	 * 
	 * @param debugger
	 *            the debugger of the idle session, or <code>null</code> when
	 *            there is no session.
	 */
	protected abstract void update(Debugger debugger);
	
	/**
	 * Checks if a cell is marked.
	 */
	protected abstract boolean isMarked(int row, int column);
	
	protected abstract String[] getColumnNames();
	
	protected abstract int rowCount();
	
	protected abstract Object getCell(int row, int column);
	
	/**
	 * Checks if a cell may be edited while the session is idle.
	 */
	protected boolean isEditable(int row, int column)
	{
		return false;
	}
	
	/**
	 * Takes the text typed into an editable cell; a view with editable cells
	 * overrides it.
	 */
	protected void edit(int row, int column, String text)
	{
	}
	
	/**
	 * Reads the target again, unless a debug action runs (its end does it).
	 */
	protected void refresh()
	{
		if (getDebugger() == null || isIdle())
		{
			update(getDebugger());
		}
	}
	
	/**
	 * Makes an action of the view call a public method
	 * <code>(Object eventId, ActionEvent)</code> of the view.
	 */
	protected void registerHandler(Object eventId, String method)
	{
		try
		{
			UIManager.getInstance().registerEventHandler(eventId, this, method);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Asks for one line of text.
	 * 
	 * @return the text, or <code>null</code> when cancelled.
	 */
	protected String ask(String title, String message, String initial)
	{
		return (String) JOptionPane.showInputDialog(this, message, title,
				JOptionPane.QUESTION_MESSAGE, null, null, initial);
	}
	
	/**
	 * Reports an error in a message dialog.
	 */
	protected void showError(String title, String message)
	{
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}
	
	private void post(final boolean read)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				for (Object id : DebugView.this.eventIds)
				{
					UIManager.getInstance().getEventAction(id).setEnabled(isIdle());
				}
				if (read)
				{
					refresh();
				}
			}
		});
	}
	
	private void detach()
	{
		if (this.debugger != null)
		{
			this.debugger.removeDebugEventListener(this);
			this.debugger = null;
		}
		post(true);
	}
	
	public void onSessionPreStart(Architecture arch)
	{
		this.debugger = arch.getDebugger();
		this.debugger.addDebugEventListener(this);
	}
	
	public void onSessionStart(Architecture arch)
	{
		post(true);
	}
	
	public void onSessionPreEnd(Architecture arch)
	{
	}
	
	public void onSessionEnd(Architecture arch)
	{
		detach();
	}
	
	public void onSessionClear(Architecture arch)
	{
		detach();
	}
	
	public void onDebugActionStart(Debugger debugger)
	{
		post(false);
	}
	
	public void onDebugActionEnd(Debugger debugger)
	{
		post(!this.stepping);
	}
	
	public void onSingleStepStart(Debugger debugger)
	{
		this.stepping = true;
	}
	
	public void onSingleStepEnd(Debugger debugger)
	{
		this.stepping = false;
		post(true);
	}
	
	public void onContinueStart(Debugger debugger)
	{
		this.stepping = true;
	}
	
	public void onContinueEnd(Debugger debugger, boolean forcedHalt)
	{
		this.stepping = false;
		post(true);
	}
	
	public void onSystemReset(Debugger debugger)
	{
		post(true);
	}
}
