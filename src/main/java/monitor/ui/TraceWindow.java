package monitor.ui;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;

/**
 * The Trace window: the address and instruction of each single step and
 * each continue stop of the session.
 */
public class TraceWindow extends DebugWindow
{
	/** The rows of the addresses traced so far (event threads). */
	private final List<Object[]> rows = new ArrayList<Object[]>();
	
	private final RowModel model = new RowModel("Address", "Instruction");
	
	/**
	 * Creates the window.
	 */
	public TraceWindow(String name)
	{
		super(name, "Trace");
		setContent(new JTable(this.model));
	}
	
	/**
	 * Adds the rows of the addresses traced since the last update; a new
	 * trace starts the rows anew.
	 */
	@Override
	protected synchronized void update()
	{
		Debugger debugger = this.arch.getDebugger();
		List<BigInteger> addresses = debugger == null || debugger.getTrace() == null ? List.of()
				: debugger.getTrace().getAddresses();
		if (addresses.size() < this.rows.size())
		{
			this.rows.clear();
		}
		for (BigInteger address : addresses.subList(this.rows.size(), addresses.size()))
		{
			String instruction;
			try
			{
				instruction = debugger.getDisassembler().disassemble(address).toString();
			}
			catch (DebuggerException e)
			{
				instruction = e.getMessage();
			}
			this.rows.add(new Object[] { toHex(address), instruction });
		}
		List<Object[]> shown = new ArrayList<Object[]>(this.rows);
		SwingUtilities.invokeLater(() -> this.model.setRows(shown));
	}
}
