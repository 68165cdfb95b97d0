/*
 * Shows the registers of the current debug session as a two-column table of name and hex value.
 * The inner view holds the session's Registers object, which update replaces and sets to null when
 * there is no debugger. The table model asks that object for the row count, the cells and the
 * changed marks, and only the Value column can be edited, with typed text written back to the
 * target.
 */
package monitor.architecture.nios2.ui.register;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.DebugView;

/**
 * The Registers window: every register of the Nios II and its value, the ones
 * changed by the last debug action marked. A value typed in is written to the
 * target.
 */
public class NRegisterWindow extends DockableWindow {
	private static final String[] COLUMNS = { "Register", "Value" };

	private final RegisterView view = new RegisterView();

	public NRegisterWindow(String name) {
		super(name, "Registers");
		setContentPane(this.view);
	}

	/**
	 * The table of the registers.
	 */
	private static class RegisterView extends DebugView {
		/** The registers of the session, or <code>null</code>. */
		private Registers registers;

		RegisterView() {
			start();
		}

		protected void update(Debugger debugger) {
			// With no debugger the registers become null, so rowCount returns 0 and the table asks
			// for no cells.
			this.registers = debugger == null ? null : debugger.getRegisters();
			this.model.fireTableDataChanged();
		}

		protected boolean isMarked(int row, int column) {
			// Only the Value cell of a register that the Registers object reports as changed is
			// marked; the name column never is.
			return column == 1 && this.registers.isChanged(row);
		}

		protected String[] getColumnNames() {
			return COLUMNS;
		}

		protected int rowCount() {
			return this.registers == null ? 0 : this.registers.getCount();
		}

		protected Object getCell(int row, int column) {
			if (column == 0) {
				return this.registers.getName(row);
			}
			// Values are always shown in hex, whatever the user typed, through the architecture's
			// register formatting.
			return this.arch.convertRegisterValueToString(this.registers.getValue(row),
					NumberFormat.HEX, true, true);
		}

		protected boolean isEditable(int row, int column) {
			return column == 1;
		}

		protected void edit(int row, int column, String text) {
			BigInteger value;
			try {
				// The text is parsed as hex, so "10" means sixteen; text that does not parse shows
				// an error and writes nothing.
				value = this.arch.convertStringToRegisterValue(text, NumberFormat.HEX);
			} catch (NumberFormatException e) {
				showError("Registers", "Not a valid value for " + this.registers.getName(row)
						+ ": " + text);
				return;
			}
			try {
				this.registers.setValue(row, value);
			} catch (DebuggerException e) {
				showError("Registers", "Could not write " + this.registers.getName(row) + ". ("
						+ e + ")");
			}
			// The row is redrawn even when the write failed, so the cell shows again the value
			// that the Registers object holds.
			this.model.fireTableRowsUpdated(row, row);
		}
	}
}
