/*
 * Lists the current debugger's breakpoints in a table and lets the user add, remove, enable and
 * disable them. A refresh copies the debugger's list into the shown field and builds the table
 * rows from it in the same order, so a table row index is also an index into shown. Each change
 * goes through the debugger and then calls refresh, so the table shows the breakpoints' new state.
 */
package monitor.ui;

import java.awt.GridLayout;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.misc.NumberFormat;

/**
 * The Breakpoints window: the debugger's breakpoints, which the user adds,
 * removes, enables and disables.
 */
public class BreakpointWindow extends DebugWindow
{
	/** The breakpoints shown, row by row (Swing thread). */
	private List<Breakpoint> shown = List.of();
	
	/**
	 * Column 0 is declared Boolean so the table draws the Enabled flag as a check box.
	 */
	private final RowModel model = new RowModel("Enabled", "Type", "Address", "Symbol")
	{
		@Override
		public Class<?> getColumnClass(int column)
		{
			return column == 0 ? Boolean.class : String.class;
		}
		
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return column == 0;
		}
		
		@Override
		public void setValueAt(Object value, int row, int column)
		{
			// A click on the check box toggles the breakpoint in that row through the debugger
			// rather than changing the cell itself.
			setEnabled(BreakpointWindow.this.shown.get(row), (Boolean) value);
		}
	};
	
	private final JTable table = new JTable(this.model);
	
	private final JButton addButton = button("Add...", this::add);
	
	/**
	 * Creates the window.
	 */
	public BreakpointWindow(String name)
	{
		super(name, "Breakpoints");
		setContent(this.table, this.addButton, button("Remove", this::remove));
		refresh();
	}
	
	@Override
	protected void update()
	{
		// Session and debug events may arrive on another thread, so the rebuild is queued on the
		// Swing thread.
		SwingUtilities.invokeLater(this::refresh);
	}
	
	/**
	 * Shows the current debugger's breakpoints; adding needs a debugger.
	 */
	private void refresh()
	{
		Debugger debugger = this.arch.getDebugger();
		this.addButton.setEnabled(debugger != null);
		// The list is copied, so the rows keep matching shown until the next refresh, even if the
		// debugger's list changes in between.
		this.shown = debugger == null ? List.of()
				: new ArrayList<Breakpoint>(debugger.getBreakpoints().getList());
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Breakpoint breakpoint : this.shown)
		{
			rows.add(new Object[] { breakpoint.isEnabled(),
					debugger.getBreakpointTypeName(breakpoint.getType()),
					toHex(breakpoint.getAddress()),
					debugger.getSymbols().getSymbol(breakpoint.getAddress()) });
		}
		this.model.setRows(rows);
	}
	
	/**
	 * Asks for a type and an address or symbol, and adds an enabled breakpoint
	 * there.
	 */
	private void add()
	{
		// Add is only reachable through its button, which refresh enables only while a debugger
		// exists.
		Debugger debugger = this.arch.getDebugger();
		int[] types = debugger.getBreakpointTypes();
		JComboBox<String> type = new JComboBox<String>();
		for (int t : types)
		{
			type.addItem(debugger.getBreakpointTypeName(t));
		}
		JTextField where = new JTextField(16);
		JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
		panel.add(new JLabel("Type:"));
		panel.add(type);
		panel.add(new JLabel("Address or symbol:"));
		panel.add(where);
		if (JOptionPane.showConfirmDialog(this, panel, "Add Breakpoint", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
		{
			return;
		}
		String text = where.getText().trim();
		// The text is first looked up as a symbol, and only if no symbol has that name is it
		// parsed as a hex address.
		BigInteger address = debugger.getSymbols().getAddress(text);
		try
		{
			if (address == null)
			{
				address = this.arch.convertStringToMemoryAddressValue(text, NumberFormat.HEX);
			}
			// An address that already has a breakpoint of the chosen type is refused.
			if (debugger.getBreakpoints().find(address, types[type.getSelectedIndex()]) != null)
			{
				showError("There is already a breakpoint at " + toHex(address) + ".");
				return;
			}
			Breakpoint breakpoint = new InstructionBreakpoint(debugger.getBreakpoints(), address, null);
			debugger.getBreakpoints().add(breakpoint);
			// The new breakpoint is enabled through the debugger, which also refreshes the table.
			setEnabled(breakpoint, true);
		}
		catch (NumberFormatException e)
		{
			showError("\"" + text + "\" is neither an address nor a symbol.");
		}
		catch (BreakpointAddressException e)
		{
			showError(e.getMessage());
		}
	}
	
	/**
	 * Removes the selected breakpoints, taking them out of the target while
	 * connected.
	 */
	private void remove()
	{
		Debugger debugger = this.arch.getDebugger();
		try
		{
			for (int row : this.table.getSelectedRows())
			{
				Breakpoint breakpoint = this.shown.get(row);
				// An enabled breakpoint is disabled through the debugger before it is taken out of
				// the list.
				if (breakpoint.isEnabled())
				{
					debugger.setBreakpointEnabledState(breakpoint, false);
				}
				debugger.getBreakpoints().remove(breakpoint);
			}
		}
		catch (DebuggerException e)
		{
			// An error stops the loop, so the selected rows after the failing one stay in place.
			showError(e.getMessage());
		}
		// The table is rebuilt even after a failure, so it matches the breakpoints that remain.
		refresh();
	}
	
	/**
	 * Enables or disables a breakpoint through the debugger.
	 */
	private void setEnabled(Breakpoint breakpoint, boolean enabled)
	{
		try
		{
			this.arch.getDebugger().setBreakpointEnabledState(breakpoint, enabled);
		}
		catch (DebuggerException e)
		{
			showError(e.getMessage());
		}
		// The refresh also runs after a failure, so the check box goes back to the breakpoint's
		// real state.
		refresh();
	}
}
