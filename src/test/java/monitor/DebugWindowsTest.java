/*
 * End-to-end tests that drive the running program through UiDriver. One main window is started and
 * a project file opened before any test; each test then calls session(), so it works whether or
 * not an earlier test already loaded the target. Tests step or continue with runTo, which waits
 * until the program counter settles at the given address. They read results back from the JTable
 * of each docked window through cell() and rows(). Buttons are found by their text and clicked
 * later on the Swing thread, because a click may open a modal dialog that the test must answer
 * next. All tests share the one frame and target.
 */
package monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.misc.NumberFormat;
import monitor.ui.MainFrame;
import monitor.ui.UIManager;

/**
 * The Breakpoints, Watches, Trace, Terminal and GDB Server windows, on a session of the demo
 * program with symbols.
 */
public class DebugWindowsTest
{
	private static MainFrame frame;
	
	private static Architecture arch;
	
	/**
	 * The Open Project click is posted with invokeLater, so the Open dialog must be waited for
	 * before the file can be approved; the addresses and the loop symbol used below come from this
	 * project.
	 */
	@BeforeAll
	public static void start() throws Exception
	{
		frame = UiDriver.start();
		arch = UIManager.getInstance().getArchitecture();
		UiDriver.click(frame, "File", "Open Project...");
		UiDriver.chooseFile(UiDriver.waitForDialog("Open"), new File("target/test-classes/project/symbols.ncf"));
	}
	
	/** Starts a session with the demo program unless one runs. */
	private static void session() throws Exception
	{
		// A session left running by an earlier test is reused; the null check comes first because
		// there may be no debugger before the first Load.
		if (arch.getDebugger() == null || !arch.getDebugger().isInSession())
		{
			act("Load");
			UiDriver.waitFor("the session", () -> arch.getDebugger() != null && arch.getDebugger().isInSession());
		}
	}
	
	/** Chooses an Actions menu item once it is enabled. */
	private static void act(String item) throws Exception
	{
		// click throws an AssertionError on a disabled item, and Actions items can be disabled
		// while a debug action is still running, so the test waits for the item to be enabled
		// first.
		UiDriver.waitFor(item, () -> UiDriver.menuItem(frame, "Actions", item).isEnabled());
		UiDriver.click(frame, "Actions", item);
	}
	
	/** Runs an action and waits until the target stops at an address. */
	private static void runTo(String item, long address) throws Exception
	{
		act(item);
		// The address alone could already match before the action starts, as with Restart to 0
		// while the pc is 0, so the wait also requires that no debug action is in progress.
		UiDriver.waitFor("a stop at " + address, () -> !arch.getDebugger().areDebugActionsInProgress()
				&& pc().longValue() == address);
	}
	
	private static BigInteger pc()
	{
		Debugger debugger = arch.getDebugger();
		// Reads the value of whichever register the debugger reports as the program counter.
		return debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounter());
	}
	
	private static Container window(String name)
	{
		return (Container) UIManager.getInstance().getDockable(name);
	}
	
	/** Finds a button by its text, or null. */
	private static AbstractButton button(Container container, String text)
	{
		for (Component child : container.getComponents())
		{
			// Depth-first search in component order: a matching button is taken directly, any
			// other container is searched recursively, and the first match wins.
			AbstractButton found = child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
					? (AbstractButton) child : child instanceof Container ? button((Container) child, text) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
	
	/** Clicks a button of a window, later on the Swing thread. */
	private static void press(String window, String text)
	{
		// invokeLater rather than onEdt, since the handler may show a modal dialog that would
		// block invokeAndWait until it is answered.
		SwingUtilities.invokeLater(button(window(window), text)::doClick);
	}
	
	/** Types a text in a dialog's text field and presses its OK button. */
	private static void enter(String title, String text) throws Exception
	{
		JDialog dialog = UiDriver.waitForDialog(title);
		UiDriver.onEdt(() -> {
			// find returns the first text field, so this suits dialogs with a single input field.
			UiDriver.find(dialog, JTextField.class).setText(text);
			button(dialog, "OK").doClick();
			return null;
		});
	}
	
	/** Adds a breakpoint in the Breakpoints window. */
	private static void addBreakpoint(String where) throws Exception
	{
		press("breakpoints", "Add...");
		enter("Add Breakpoint", where);
	}
	
	/** Selects rows of a window's table, presses its Remove button and waits for the rows left. */
	private static void remove(String window, int first, int last, int left) throws Exception
	{
		JTable table = UiDriver.find(window(window), JTable.class);
		UiDriver.onEdt(() -> {
			// The selection includes both first and last; Remove then deletes the selected rows,
			// and the wait ends once exactly left rows remain.
			table.setRowSelectionInterval(first, last);
			return null;
		});
		press(window, "Remove");
		UiDriver.waitFor(left + " rows left", () -> rows(window) == left);
	}
	
	/** Returns the text of a cell of a window's table, empty past its last row. */
	private static String cell(String window, int row, int column)
	{
		JTable table = UiDriver.find(window(window), JTable.class);
		// String.valueOf turns Boolean cells into "true" or "false"; returning an empty string
		// past the last row lets waitFor conditions poll before rows appear.
		return row < table.getRowCount() ? String.valueOf(table.getValueAt(row, column)) : "";
	}
	
	private static int rows(String window)
	{
		return UiDriver.find(window(window), JTable.class).getRowCount();
	}
	
	@Test
	public void breakpointsAreAddedDisabledEnabledAndRemovedOnTheBoard() throws Exception
	{
		session();
		runTo("Restart", 0);
		// From pc 0 the test adds breakpoints at 8 and at the symbol loop, which column 2 shows as
		// 0x10. It disables the first one through column 0, so Continue stops at 0x10 instead of
		// 8. It then re-enables it, replaces loop with 0x18, and expects stops at 8 and then 0x18.
		addBreakpoint("8");
		addBreakpoint("loop");
		UiDriver.waitFor("two breakpoints", () -> rows("breakpoints") == 2);
		assertEquals("0x00000008 0x00000010 loop", cell("breakpoints", 0, 2) + " " + cell("breakpoints", 1, 2)
				+ " " + cell("breakpoints", 1, 3));
		JTable table = UiDriver.find(window("breakpoints"), JTable.class);
		UiDriver.onEdt(() -> {
			table.setValueAt(false, 0, 0);
			return null;
		});
		assertEquals("false", cell("breakpoints", 0, 0));
		runTo("Continue", 0x10);
		UiDriver.onEdt(() -> {
			table.setValueAt(true, 0, 0);
			return null;
		});
		remove("breakpoints", 1, 1, 1);
		addBreakpoint("0x18");
		runTo("Restart", 0);
		runTo("Continue", 8);
		runTo("Continue", 0x18);
		remove("breakpoints", 0, 1, 0);
	}
	
	@Test
	public void badBreakpointsAreRefusedWithTheReason() throws Exception
	{
		session();
		// Each pair holds an input and a phrase its refusal must contain: a misaligned address,
		// text that is neither address nor symbol, and a duplicate of 0x20, which is added first.
		String[][] cases = { { "0x2", "not aligned" }, { "zz", "neither an address nor a symbol" },
				{ "0x20", "already a breakpoint" } };
		addBreakpoint("0x20");
		for (String[] bad : cases)
		{
			addBreakpoint(bad[0]);
			// Each refusal is an option pane titled Breakpoints; answering it closes it and
			// returns its message.
			String message = UiDriver.answer(UiDriver.waitForDialog("Breakpoints"), JOptionPane.OK_OPTION);
			assertTrue(message.contains(bad[1]), message);
		}
		remove("breakpoints", 0, 0, 0);
	}
	
	@Test
	public void watchesShowTheirValuesOrErrorsAfterEachStep() throws Exception
	{
		session();
		runTo("Restart", 0);
		// Three watches: the pc, an expression on the word at the pc, and an unknown name whose
		// row should show an error.
		for (String expression : new String[] { "pc", "mem32[pc] - 0x1883b", "nosuch" })
		{
			press("watches", "Add...");
			enter("Add Watch", expression);
		}
		UiDriver.waitFor("three watches", () -> rows("watches") == 3);
		// At pc 0 the second watch must read 0xFFFFFFFF in hex and 4294967295 in decimal, which is
		// -1 as an unsigned 32-bit value.
		assertEquals("0xFFFFFFFF 4294967295", cell("watches", 1, 1) + " " + cell("watches", 1, 2));
		assertTrue(cell("watches", 2, 1).length() > 0 && cell("watches", 2, 2).isEmpty());
		runTo("Single Step", 4);
		// After one step to 4, the pc watch shows 0x4 and 4, and the memory watch must have
		// changed.
		UiDriver.waitFor("the new values", () -> cell("watches", 0, 1).equals("0x4")
				&& cell("watches", 0, 2).equals("4") && !cell("watches", 1, 1).equals("0xFFFFFFFF"));
		remove("watches", 0, 1, 1);
		assertEquals("nosuch", cell("watches", 0, 0));
	}
	
	@Test
	public void traceListsEachStepAndContinueStop() throws Exception
	{
		session();
		runTo("Restart", 0);
		// The trace can already hold rows from earlier tests, so expected row positions are
		// counted from this starting count.
		int before = rows("trace");
		runTo("Single Step", 4);
		UiDriver.waitFor("the step", () -> rows("trace") == before + 1);
		// The new row holds the address the step started from, 0, and its instruction.
		assertEquals("0x00000000", cell("trace", before, 0));
		assertEquals("nop", cell("trace", before, 1));
		act("Continue");
		act("Stop");
		UiDriver.waitFor("the stop", () -> rows("trace") == before + 2);
		// The Stop row must hold the pc where the target halted, formatted the same way as the
		// other addresses.
		assertEquals(arch.convertMemoryAddressValueToString(pc(), NumberFormat.HEX, true, true),
				cell("trace", before + 1, 0));
	}
	
	@Test
	public void terminalShowsWhatItPrintsAndSendsTypedKeys() throws Exception
	{
		session();
		JTextArea text = UiDriver.find(window("terminal"), JTextArea.class);
		// Typing waits until this text appears in the terminal; each key is then sent as a
		// KEY_TYPED event, and the test expects it to come back at the end of the text.
		UiDriver.waitFor("the terminal", () -> text.getText().contains("JTAG UART loopback"));
		UiDriver.onEdt(() -> {
			for (char key : "hi".toCharArray())
			{
				text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key));
			}
			return null;
		});
		UiDriver.waitFor("the echo", () -> text.getText().endsWith("hi"));
	}
	
	@Test
	public void gdbServerWindowShowsTheServerAndSendsCommandsInASession() throws Exception
	{
		session();
		JTextPane messages = UiDriver.find(window("gdb"), JTextPane.class);
		JTextField command = UiDriver.find(window("gdb"), JTextField.class);
		UiDriver.waitFor("the server", () -> messages.getText().contains("Listening on port"));
		// Each pair is a raw command and the reply line expected after it; the window logs "> "
		// plus the command and then the reply on the next line.
		for (String[] exchange : new String[][] { { "m0,4", "< 3a880100" },
				{ "p99", "ERROR: The GDB server replied E01 to p99." } })
		{
			UiDriver.onEdt(() -> {
				command.setText(exchange[0]);
				command.postActionEvent();
				return null;
			});
			UiDriver.waitFor(exchange[1], () -> messages.getText().contains("> " + exchange[0] + "\n" + exchange[1] + "\n"));
		}
		act("Disconnect");
		UiDriver.waitFor("the end", () -> !arch.getDebugger().isInSession());
		// With no session left, a command must be refused with a modal GDB Server message, so it
		// is posted with invokeLater before waiting for that dialog.
		SwingUtilities.invokeLater(command::postActionEvent);
		String message = UiDriver.answer(UiDriver.waitForDialog("GDB Server"), JOptionPane.OK_OPTION);
		assertTrue(message.contains("no debugging session"), message);
	}
}
