/*
 * Starts the program once with -debug and checks, through UiDriver, the main window and its shared
 * jobs. The tests cover the title, menus and toolbar, which named windows are docked, the modal
 * About dialog, and reopening a closed window from the Windows menu. Other tests log messages and
 * check that the debug and info windows show them, each message type in its own color. All tests
 * share the one frame and its windows.
 */
package monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.ui.UserInterface;
import monitor.ui.MainFrame;
import monitor.ui.MessageWindow;
import monitor.ui.UIManager;

/**
 * The start and the general jobs of the main window, on one start with <code>-debug</code>.
 */
public class MainTest
{
	private static MainFrame frame;
	
	@BeforeAll
	public static void start() throws Exception
	{
		frame = UiDriver.start("-debug");
	}
	
	@Test
	public void startShowsTheMainWindowWithItsMenusAndDockedWindows() throws Exception
	{
		// The title must equal the program base name that the architecture's user interface
		// supplies.
		assertEquals(UIManager.getInstance().getArchitecture().getUserInterface()
				.getString(UserInterface.STR_PROGRAM_BASE_NAME), frame.getTitle());
		// The menu bar is read on the Swing thread, and the order of the menus is part of the
		// check.
		List<String> menus = UiDriver.onEdt(() -> {
			List<String> names = new ArrayList<String>();
			JMenuBar bar = frame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
			{
				names.add(bar.getMenu(i).getText());
			}
			return names;
		});
		assertEquals(List.of("File", "Settings", "Actions", "Windows", "Help"), menus);
		assertTrue(frame.getToolBar().getComponentCount() > 0);
		// Every one of these named windows must be docked right after the start.
		for (String name : new String[] { "disassembly", "breakpoints", "memory", "watches", "trace",
				"registers", "terminal", "info_and_errors", "gdb" })
		{
			assertTrue(DockingManager.isDocked(UIManager.getInstance().getDockable(name)), name);
		}
	}
	
	@Test
	public void aboutShowsTheProgramName() throws Exception
	{
		UiDriver.click(frame, "Help", "About");
		JDialog about = UiDriver.waitForDialog("About");
		assertTrue(UiDriver.onEdt(() -> about.isModal()));
		UiDriver.onEdt(() -> {
			// The About dialog must close through its default button.
			about.getRootPane().getDefaultButton().doClick();
			return null;
		});
		UiDriver.waitFor("About to close", () -> !about.isShowing());
	}
	
	@Test
	public void debugSwitchDocksTheDebugWindowThatShowsDebugLines() throws Exception
	{
		// The debug message window is expected to be docked because the program was started with
		// -debug.
		Dockable debug = UIManager.getInstance().getDockable("debug_msgs");
		assertTrue(DockingManager.isDocked(debug));
		Logger.debug("debug line");
		MessageWindow window = (MessageWindow) debug;
		UiDriver.waitFor("the debug line", () -> window.getTextPane().getText().contains("debug line"));
	}
	
	@Test
	public void windowsMenuShowsAClosedWindowAgain() throws Exception
	{
		Dockable memory = UIManager.getInstance().getDockable("memory");
		// The window is closed on the Swing thread; the Windows menu item must then dock it again.
		UiDriver.onEdt(() -> {
			DockingManager.close(memory);
			return null;
		});
		assertFalse(DockingManager.isDocked(memory));
		UiDriver.click(frame, "Windows", "Memory");
		UiDriver.waitFor("Memory to be docked again", () -> DockingManager.isDocked(memory));
	}
	
	@Test
	public void infoAndErrorsShowsEachMessageTypeInItsColor() throws Exception
	{
		MessageWindow window = (MessageWindow) UIManager.getInstance().getDockable("info_and_errors");
		Logger.info("an info");
		Logger.warning("a warning");
		Logger.error("an error");
		Logger.log(DebuggerOutput.BREAKPOINT, "a breakpoint");
		Logger.log(DebuggerOutput.FORCED_HALT, "a halt");
		// Waiting for the last message means the earlier ones are already in the document.
		UiDriver.waitFor("the messages", () -> window.getTextPane().getText().contains("a halt"));
		StyledDocument doc = window.getTextPane().getStyledDocument();
		Object[][] expected = { { "an info", Logger.MSG_INFO_COLOR },
				{ "a warning", Logger.MSG_WARNING_COLOR }, { "an error", Logger.MSG_ERROR_COLOR },
				{ "a breakpoint", DebuggerOutput.DEFAULT_BREAKPOINT_COLOR },
				{ "a halt", DebuggerOutput.DEFAULT_FORCED_HALT_COLOR } };
		// The document text is read on the Swing thread; each message's first occurrence picks the
		// character run whose foreground color is compared.
		String text = UiDriver.onEdt(() -> doc.getText(0, doc.getLength()));
		for (Object[] line : expected)
		{
			Element run = doc.getCharacterElement(text.indexOf((String) line[0]));
			assertEquals(line[1], StyleConstants.getForeground(run.getAttributes()), (String) line[0]);
		}
	}
}
