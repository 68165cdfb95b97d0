/*
 * Drives the running monitor UI through one shared debug session. load opens a temporary assembly
 * project and runs Compile & Load, and every test then works on the Disassembly, Registers and
 * Memory windows, which it looks up by name through the component factory. Menu actions finish
 * asynchronously, so the helpers run Swing calls on the event thread or poll with
 * UiDriver.waitFor. Tests share target memory and registers, so values written by one test remain
 * for the others. One test disconnects and then reconnects, leaving a live session behind it.
 */
package monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.ui.MainFrame;
import monitor.ui.UIManager;
import monitor.ui.view.DebugView;
import monitor.ui.view.memory.MemoryView;

/**
 * The Disassembly, Registers and Memory windows in a session of an assembly
 * program that puts the words 00000080 (call next), 0001883A (nop) and
 * 003FFFC6 at address 0, with the symbols _start (0) and next (8).
 */
public class ViewsTest
{
	/**
	 * Main window, shared by all tests because load sets up the session once.
	 */
	private static MainFrame frame;
	
	/**
	 * Debugger of the loaded session, read after Compile & Load so tests can read and write target
	 * state directly, without going through the views.
	 */
	private static Debugger debugger;
	
	@BeforeAll
	public static void load() throws Exception
	{
		// Before a project is open, the memory refresh button is disabled and the registers table
		// is empty; these asserts pin down that starting state.
		frame = UiDriver.start();
		MemoryView memory = UiDriver.find(window("memory"), MemoryView.class);
		assertFalse(memory.getGotoAddressPanel().getRefreshButton().isEnabled());
		assertEquals(0, table("registers").getRowCount());
		// Demo project folder; only its system.ptf is reused, and a new program and project file
		// are written beside the copy.
		Path from = Paths.get(ViewsTest.class.getResource("/project/demo.ncf").toURI()).getParent();
		Path dir = Files.createTempDirectory("views");
		Files.copy(from.resolve("system.ptf"), dir.resolve("system.ptf"));
		// Places the three words of the class comment: .word 0x80 at _start (0), a nop at 4, and
		// next at 8.
		Files.writeString(dir.resolve("main.s"),
				"\t.global _start\n_start:\t.word 0x80\n\tnop\nnext:\t.word 0x003FFFC6\n");
		// (?s) lets .* cross line ends, so everything from the first <type> to </program> becomes
		// an assembly program whose only source file is main.s.
		Files.writeString(dir.resolve("p.ncf"), Files.readString(from.resolve("demo.ncf")).replaceFirst(
				"(?s)<type>.*</program>", "<type>ASSEMBLY</type><source_files><source_file>main.s"
						+ "</source_file></source_files></program>"));
		UiDriver.click(frame, "File", "Open Project...");
		UiDriver.chooseFile(UiDriver.waitForDialog("Open"), dir.resolve("p.ncf").toFile());
		// Compile & Load is enabled only once a project is open, so waiting for it confirms the
		// file dialog took effect.
		UiDriver.waitFor("project", () -> UiDriver.menuItem(frame, "Actions", "Compile & Load")
				.isEnabled());
		UiDriver.click(frame, "Actions", "Compile & Load");
		// The session counts as ready only when disassembly rows exist and the memory view has
		// enabled refresh.
		UiDriver.waitFor("session", () -> table("disassembly").getRowCount() > 0
				&& memory.getGotoAddressPanel().getRefreshButton().isEnabled());
		debugger = UIManager.getInstance().getArchitecture().getDebugger();
	}
	
	private static Container window(String name)
	{
		// Windows are found by factory name ("memory", "registers", "disassembly"), and the result
		// is cast to Container so it can be searched.
		return (Container) UIManager.getInstance().getComponentFactory().getComponent(name);
	}
	
	private static JTable table(String window)
	{
		return UiDriver.find(window(window), JTable.class);
	}
	
	/** Returns the row whose first cell is a text, or -1. */
	private static int row(JTable table, String first)
	{
		// Each call rescans the whole table, so callers that poll inside waitFor see rows that
		// appear or move after a refresh.
		for (int i = 0; i < table.getRowCount(); i++)
		{
			if (table.getValueAt(i, 0).equals(first))
			{
				return i;
			}
		}
		return -1;
	}
	
	private static boolean marked(JTable table, int row, int column)
	{
		// A cell counts as marked when the table's own renderer paints it in DebugView.MARK_COLOR,
		// so this checks what is displayed rather than model state.
		return table.prepareRenderer(table.getCellRenderer(row, column), row, column)
				.getForeground().equals(DebugView.MARK_COLOR);
	}
	
	/** Types a text into the input dialog with a title and presses OK. */
	private static void type(String title, String text) throws Exception
	{
		JDialog dialog = UiDriver.waitForDialog(title);
		// Sets both the text field and the option pane's input value on the event thread, so the
		// dialog yields the typed text when OK is answered.
		UiDriver.onEdt(() -> {
			UiDriver.find(dialog, JTextField.class).setText(text);
			UiDriver.find(dialog, JOptionPane.class).setInputValue(text);
			return null;
		});
		UiDriver.answer(dialog, JOptionPane.OK_OPTION);
	}
	
	/** Answers the error dialog with a title and returns its message. */
	private static String error(String title) throws Exception
	{
		// Tests treat the value UiDriver.answer returns as the dialog's message text.
		return UiDriver.answer(UiDriver.waitForDialog(title), JOptionPane.OK_OPTION);
	}
	
	/** Edits a cell without waiting, as its error dialog is modal. */
	private static void edit(JTable table, String value, int row, int column)
	{
		// invokeLater returns at once; a blocking call would wait for the modal error dialog to
		// close, so the test could never answer it.
		SwingUtilities.invokeLater(() -> table.setValueAt(value, row, column));
	}
	
	/** Single steps and waits until the step has ended. */
	private static void step() throws Exception
	{
		// The step counts as finished only when register 32 differs from its value before the
		// click and Single Step is enabled again; the menu state alone could match before the step
		// began.
		BigInteger pc = debugger.getRegisters().getValue(32);
		UiDriver.click(frame, "Actions", "Single Step");
		UiDriver.waitFor("step", () -> !pc.equals(debugger.getRegisters().getValue(32))
				&& UiDriver.menuItem(frame, "Actions", "Single Step").isEnabled());
	}
	
	private static BigInteger target(long address, int size) throws Exception
	{
		// Reads one element of size bytes at address straight from the target.
		return debugger.readMemoryValues(BigInteger.valueOf(address), 1, size)[0];
	}
	
	@Test
	public void disassemblyMarksThePcAfterEachStepAndGoesToAnAddress() throws Exception
	{
		JTable table = table("disassembly");
		String pcText = String.format("%08X", debugger.getRegisters().getValue(32));
		// The PC row is marked only after the view repaints, so the check polls.
		UiDriver.waitFor("PC marked", () -> marked(table, row(table, pcText), 0));
		int pc = row(table, pcText);
		// The following row stays unmarked, so the mark covers a single row.
		assertFalse(marked(table, pc + 1, 0));
		int zero = row(table, "00000000");
		assertEquals(List.of("00000080", "_start:", "call    0x00000008 <next>", ""),
				List.of(table.getValueAt(zero, 1), table.getValueAt(zero, 2),
						table.getValueAt(zero, 3), table.getValueAt(zero, 4)));
		assertEquals(List.of("", "nop", "main.s:3  nop"), List.of(table.getValueAt(zero + 1, 2),
				table.getValueAt(zero + 1, 3), table.getValueAt(zero + 1, 4)));
		step();
		// After one step, the mark must move to the following row and leave the old one.
		UiDriver.waitFor("PC marked", () -> marked(table, pc + 1, 0) && !marked(table, pc, 0));
		UiDriver.click(frame, "Actions", "Go To Instruction...");
		// Going to 0x400 selects that row, and no row for 00000004 remains, so the table now shows
		// a range around the target instead of the program start.
		type("Go To Instruction", "0x400");
		UiDriver.waitFor("0x400", () -> table.getSelectedRow() == row(table, "00000400"));
		assertTrue(row(table, "00000004") < 0);
		UiDriver.click(frame, "Actions", "Go To Instruction...");
		// Symbol names are accepted too: next resolves to the row at 00000008.
		type("Go To Instruction", "next");
		UiDriver.waitFor("next", () -> table.getSelectedRow() == row(table, "00000008"));
		UiDriver.click(frame, "Actions", "Go To Instruction...");
		// An unknown symbol produces an error dialog whose message names it.
		type("Go To Instruction", "no_such_symbol");
		assertTrue(error("Go To Instruction").contains("no_such_symbol"));
	}
	
	@Test
	public void registersShowChangesAndWriteTypedValues() throws Exception
	{
		JTable table = table("registers");
		// One row per debugger register.
		assertEquals(debugger.getRegisters().getCount(), table.getRowCount());
		int pc = row(table, "pc");
		int r2 = row(table, "r2");
		step();
		// After a step, the pc value cell is marked as changed, while r2 is not.
		UiDriver.waitFor("pc marked", () -> marked(table, pc, 1) && !marked(table, r2, 1));
		// Hex input is written to the target and shown back in upper case with a 0x prefix; the
		// debugger read confirms the value reached the target.
		edit(table, "0x1234abcd", r2, 1);
		UiDriver.waitFor("r2 written", () -> "0x1234ABCD".equals(table.getValueAt(r2, 1)));
		assertEquals(0x1234abcdL, debugger.readRegisterValue(2).longValue());
		// 12G does not parse, so an error names it and r2 keeps 0x1234ABCD.
		edit(table, "12G", r2, 1);
		assertTrue(error("Registers").contains("12G"));
		assertEquals(0x1234abcdL, debugger.readRegisterValue(2).longValue());
	}
	
	@Test
	public void memoryShowsSizesAndFormatsMarksChangesAndWritesEdits() throws Exception
	{
		MemoryView view = UiDriver.find(window("memory"), MemoryView.class);
		JTable table = table("memory");
		JTextField address = UiDriver.find(view.getGotoAddressPanel(), JTextField.class);
		// Typing an address and firing the field's action event moves the table so that row 0
		// starts at 0x8.
		UiDriver.onEdt(() -> {
			address.setText("0x8");
			address.postActionEvent();
			return null;
		});
		assertEquals("0x00000008", table.getValueAt(0, 0));
		// Before the format change, the cell holds the whole word at 8 in hex.
		assertEquals("003FFFC6", table.getValueAt(0, 1));
		// With decimal bytes, column 1 is the byte at address 8, the low byte 0xC6 of 003FFFC6,
		// which is 198; the sixteen byte columns end with +F.
		choose("byte", "Decimal");
		assertEquals("198", table.getValueAt(0, 1));
		assertEquals("+F", table.getColumnName(16));
		// Writes 10 to address 9 directly on the target; refresh re-reads memory and marks only
		// that byte, in column 2.
		debugger.writeMemoryValues(BigInteger.valueOf(9), new BigInteger[] { BigInteger.TEN }, 1);
		UiDriver.onEdt(() -> {
			view.getGotoAddressPanel().getRefreshButton().doClick();
			return null;
		});
		assertEquals("10", table.getValueAt(0, 2));
		assertTrue(marked(table, 0, 2) && !marked(table, 0, 1));
		// Address 11 gets 2 behind the view's back; after the step the view re-reads, shows and
		// marks column 4, and drops the mark on column 2 because that byte did not change this
		// time.
		debugger.writeMemoryValues(BigInteger.valueOf(11), new BigInteger[] { BigInteger.TWO }, 1);
		step();
		UiDriver.waitFor("change marked", () -> "2".equals(table.getValueAt(0, 4)) && marked(table, 0, 4)
				&& !marked(table, 0, 2));
		// Decimal -1 typed into the byte at 10 is stored as 0xFF and shown back unsigned as 255.
		edit(table, "-1", 0, 3);
		UiDriver.waitFor("edit", () -> "255".equals(table.getValueAt(0, 3)));
		assertEquals(255, target(10, 1).intValue());
		// The menu action moves the view's start to 0x20.
		UiDriver.click(frame, "Actions", "Go to Address...");
		type("Go to Address", "0x20");
		UiDriver.waitFor("0x20", () -> "0x00000020".equals(table.getValueAt(0, 0)));
	}
	
	@Test
	public void fillWritesTheRangeAndRefusesAnEndBeforeTheStart() throws Exception
	{
		// End 0x108 before start 0x100 must be refused with a message containing "before".
		fill("0x108", "0x100", "1");
		assertTrue(error("Fill Memory").contains("before"));
		// The end is the last byte included, so 0x100 to 0x10B takes three words at 0x100, 0x104
		// and 0x108, and 0x10C stays 0.
		fill("0x100", "0x10B", "0x11223344");
		// After the fill, the view shows the fill start.
		UiDriver.waitFor("fill", () -> "0x00000100".equals(table("memory").getValueAt(0, 0)));
		for (long a = 0x100; a < 0x10C; a += 4)
		{
			assertEquals(0x11223344L, target(a, 4).longValue());
		}
		assertEquals(0, target(0x10C, 4).intValue());
	}
	
	private static void fill(String start, String end, String value) throws Exception
	{
		// Word size and hex format are set before every fill.
		choose("word", "Hexadecimal");
		UiDriver.click(frame, "Actions", "Fill Memory...");
		JDialog dialog = UiDriver.waitForDialog("Fill Memory");
		UiDriver.onEdt(() -> {
			List<JTextField> fields = new ArrayList<JTextField>();
			// The dialog's text fields are taken in component order as start, end and value.
			collect(dialog, fields);
			fields.get(0).setText(start);
			fields.get(1).setText(end);
			fields.get(2).setText(value);
			return null;
		});
		UiDriver.answer(dialog, JOptionPane.OK_OPTION);
	}
	
	/** Chooses the element size and number format of the Memory window. */
	private static void choose(String size, String format) throws Exception
	{
		UiDriver.onEdt(() -> {
			MemoryView view = UiDriver.find(window("memory"), MemoryView.class);
			UiDriver.find(view, JComboBox.class).setSelectedItem(size);
			((JComboBox<?>) view.getGotoAddressPanel().getComponent(4)).setSelectedItem(format);
			return null;
		});
	}
	
	private static void collect(Container container, List<JTextField> fields)
	{
		// Depth-first, so fields are listed in nesting order; a JTextField's own children are not
		// searched.
		for (Component child : container.getComponents())
		{
			if (child instanceof JTextField)
			{
				fields.add((JTextField) child);
			}
			else if (child instanceof Container)
			{
				collect((Container) child, fields);
			}
		}
	}
	
	@Test
	public void loadFileWritesTheFileBytesFromAnAddress() throws Exception
	{
		File file = File.createTempFile("data", ".bin");
		// Three bytes: 01, 02, FE.
		Files.write(file.toPath(), new byte[] { 1, 2, (byte) 0xFE });
		choose("word", "Hexadecimal");
		UiDriver.click(frame, "Actions", "Load File into Memory...");
		UiDriver.chooseFile(UiDriver.waitForDialog("Load File into Memory"), file);
		// Loading at 0x201 puts the bytes at 0x201 to 0x203, so the little-endian word at 0x200 is
		// FE020100, with byte 0x200 still 0 and 0x204 untouched. The view shows the row starting
		// at 0x200.
		type("Load Address", "0x201");
		UiDriver.waitFor("load", () -> "0x00000200".equals(table("memory").getValueAt(0, 0)));
		assertEquals(0xFE020100L, target(0x200, 4).longValue());
		assertEquals(0, target(0x204, 1).intValue());
	}

	@Test
	public void viewsFollowAContinueAndAreEmptyWithoutASession() throws Exception
	{
		JTable table = table("disassembly");
		// The breakpoint at 0x400 is added and enabled through the debugger; Continue runs until
		// the disassembly marks that row.
		InstructionBreakpoint breakpoint = new InstructionBreakpoint(debugger.getBreakpoints(),
				BigInteger.valueOf(0x400), null);
		debugger.getBreakpoints().add(breakpoint);
		debugger.setBreakpointEnabledState(breakpoint, true);
		UiDriver.click(frame, "Actions", "Continue");
		UiDriver.waitFor("breakpoint", () -> row(table, "00000400") >= 0
				&& marked(table, row(table, "00000400"), 0));
		// Disabled again so later steps and continues do not stop there.
		debugger.setBreakpointEnabledState(breakpoint, false);
		MemoryView memory = UiDriver.find(window("memory"), MemoryView.class);
		UiDriver.waitFor("idle", () -> UiDriver.menuItem(frame, "Actions", "Disconnect").isEnabled());
		UiDriver.click(frame, "Actions", "Disconnect");
		// Without a session, all three tables are empty, refresh is disabled, and Go To
		// Instruction and Fill Memory are disabled.
		UiDriver.waitFor("empty", () -> table.getRowCount() + table("registers").getRowCount()
				+ table("memory").getRowCount() == 0
				&& !memory.getGotoAddressPanel().getRefreshButton().isEnabled()
				&& !UiDriver.menuItem(frame, "Actions", "Go To Instruction...").isEnabled()
				&& !UiDriver.menuItem(frame, "Actions", "Fill Memory...").isEnabled());
		// Reconnect restores a session; after one step the row at 00000004 is marked.
		UiDriver.click(frame, "Actions", "Reconnect");
		UiDriver.waitFor("session", () -> table.getRowCount() > 0
				&& UiDriver.menuItem(frame, "Actions", "Go to Address...").isEnabled());
		step();
		UiDriver.waitFor("step", () -> marked(table, row(table, "00000004"), 0));
	}
}
