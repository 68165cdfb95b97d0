package monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

import org.flexdock.docking.DockingManager;
import org.junit.jupiter.api.Test;

import monitor.ui.MainFrame;
import monitor.ui.UIManager;

public class MainTest
{
	@Test
	public void startShowsTheMainWindowWithItsMenusAndDockedWindows() throws Exception
	{
		MainFrame frame = UiDriver.start();
		assertEquals("Altera Monitor Program [Nios II]", frame.getTitle());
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
		for (String name : new String[] { "disassembly", "breakpoints", "memory", "watches", "trace",
				"registers", "terminal", "info_and_errors", "gdb" })
		{
			assertTrue(DockingManager.isDocked(UIManager.getInstance().getDockable(name)), name);
		}
	}
}
