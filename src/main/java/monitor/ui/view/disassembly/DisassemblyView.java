package monitor.ui.view.disassembly;

import java.awt.event.ActionEvent;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode.SourceLine;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.misc.NumberFormat;
import monitor.ui.UIManager;
import monitor.ui.view.DebugView;

/**
 * Shows the instructions of the target around an address: address, encoding,
 * label, instruction and source line; the program counter's row is marked and
 * kept in view.
 */
public class DisassemblyView extends DebugView implements InstructionDisplay
{
	/** Asks for an address or symbol and shows the instructions there. */
	public static final Object EVENT_GOTO_INSTRUCTION = new Object();
	
	/** The number of rows shown. */
	private static final int ROWS = 64;
	
	/** The number of rows shown before the address asked for. */
	private static final int ROWS_BEFORE = 8;
	
	private static final String[] COLUMNS = { "Address", "Encoding", "Label", "Instruction",
			"Source" };
	
	/** The address the rows are shown around, or <code>null</code>. */
	private BigInteger firstAddress;
	
	private final List<BigInteger> addresses = new ArrayList<BigInteger>();
	
	private final List<String[]> rows = new ArrayList<String[]>();
	
	public DisassemblyView()
	{
		UIManager.getInstance().getEventAction(EVENT_GOTO_INSTRUCTION).putValue(Action.NAME,
				"Go To Instruction...");
		registerHandler(EVENT_GOTO_INSTRUCTION, "handleGotoInstruction");
		start(EVENT_GOTO_INSTRUCTION);
	}
	
	/**
	 * Shows the instructions around an address, selects its row and brings the
	 * window to the front.
	 */
	public void displayInstruction(BigInteger address)
	{
		this.firstAddress = address;
		show(getDebugger(), false);
		showWindow();
		int row = this.addresses.indexOf(address);
		if (row >= 0)
		{
			this.table.setRowSelectionInterval(row, row);
			this.table.scrollRectToVisible(this.table.getCellRect(row, 0, true));
		}
	}
	
	/**
	 * Returns the program counter's address, or <code>null</code> without a
	 * session.
	 */
	public BigInteger getCurrentInstructionAddress()
	{
		Debugger debugger = getDebugger();
		if (debugger == null)
		{
			return null;
		}
		Registers registers = debugger.getRegisters();
		return registers.getValue(registers.getProgramCounter());
	}
	
	/**
	 * Asks for an address or symbol and shows the instructions there.
	 */
	public void handleGotoInstruction(Object eventId, ActionEvent event)
	{
		String text = ask("Go To Instruction", "Address or symbol:", null);
		if (text == null)
		{
			return;
		}
		BigInteger address = getDebugger().getSymbols().getAddress(text.trim());
		try
		{
			if (address == null)
			{
				address = this.arch.convertStringToMemoryAddressValue(text, NumberFormat.HEX);
			}
			displayInstruction(address);
		}
		catch (NumberFormatException e)
		{
			showError("Go To Instruction", "Unknown address or symbol: " + text);
		}
	}
	
	protected void update(Debugger debugger)
	{
		show(debugger, true);
	}
	
	/**
	 * Shows the rows around the address asked for last.
	 * 
	 * @param followPc
	 *            if the rows move to the program counter when it is not
	 *            among them.
	 */
	private void show(Debugger debugger, boolean followPc)
	{
		BigInteger pc = getCurrentInstructionAddress();
		if (followPc && pc != null && !this.addresses.contains(pc))
		{
			this.firstAddress = pc;
		}
		this.addresses.clear();
		this.rows.clear();
		if (debugger != null && this.firstAddress != null)
		{
			int size = this.arch.getInstructionSize();
			BigInteger start = startOf(this.firstAddress);
			try
			{
				debugger.getMemory().read(start, ROWS, size);
				for (int i = 0; i < ROWS; i++)
				{
					addRow(debugger, start.add(BigInteger.valueOf((long) i * size)));
				}
			}
			catch (DebuggerException e)
			{
				Logger.error("ERROR: Could not read the instructions at "
						+ this.arch.convertMemoryAddressValueToString(start, NumberFormat.HEX, true,
								true) + ". (" + e + ")");
			}
		}
		this.model.fireTableDataChanged();
		int row = this.addresses.indexOf(pc);
		if (row >= 0)
		{
			this.table.scrollRectToVisible(this.table.getCellRect(row, 0, true));
		}
	}
	
	/**
	 * Returns the address of the first row shown around an address.
	 */
	private BigInteger startOf(BigInteger address)
	{
		BigInteger size = BigInteger.valueOf(this.arch.getInstructionSize());
		return address.subtract(address.mod(size)).subtract(size.multiply(BigInteger.valueOf(
				ROWS_BEFORE))).max(BigInteger.ZERO);
	}
	
	private void addRow(Debugger debugger, BigInteger address) throws DebuggerException
	{
		Instruction instruction = debugger.getDisassembler().disassemble(address);
		Symbols symbols = debugger.getSymbols();
		SourceLine line = debugger.getSourceCode().getSourceLine(address);
		String label = symbols.getSymbol(address);
		this.addresses.add(address);
		this.rows.add(new String[] {
				this.arch.convertMemoryAddressValueToString(address, NumberFormat.HEX, true, false),
				this.arch.convertInstructionValueToString(instruction.getValue(), NumberFormat.HEX,
						true, false),
				label == null ? "" : label + ":",
				this.arch.getUserInterface().getInstructionDisplayManager().formatInstruction(
						instruction, symbols),
				line == null ? "" : new File(line.fileName).getName() + ":" + line.lineNumber
						+ (line.text == null ? "" : "  " + line.text.trim()) });
	}
	
	protected boolean isMarked(int row, int column)
	{
		return this.addresses.get(row).equals(getCurrentInstructionAddress());
	}
	
	protected String[] getColumnNames()
	{
		return COLUMNS;
	}
	
	protected int rowCount()
	{
		return this.rows.size();
	}
	
	protected Object getCell(int row, int column)
	{
		return this.rows.get(row)[column];
	}
}
