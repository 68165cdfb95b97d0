package monitor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import monitor.ui.MainFrame;

/**
 * Drives the program's user interface from tests: starts it as Main does, clicks menu items and
 * answers its dialogs.
 */
public final class UiDriver
{
	private UiDriver()
	{
	}
	
	/**
	 * Starts the program with a new, empty home folder and returns the main window.
	 */
	public static MainFrame start(String... args) throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		MainFrame frame = onEdt(() -> Main.start(args));
		if (frame == null)
		{
			throw new AssertionError("The program did not start.");
		}
		return frame;
	}
	
	/**
	 * Runs code on the Swing thread and returns its result.
	 */
	public static <T> T onEdt(Callable<T> code) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(code.call());
			}
			catch (Exception e)
			{
				error.set(e);
			}
		});
		if (error.get() != null)
		{
			throw error.get();
		}
		return result.get();
	}
	
	/**
	 * Finds a menu item by the texts of its menus and its own text.
	 */
	public static JMenuItem menuItem(MainFrame frame, String... path)
	{
		MenuElement element = frame.getJMenuBar();
		for (String text : path)
		{
			MenuElement found = null;
			for (MenuElement child : children(element))
			{
				if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText()))
				{
					found = child;
				}
			}
			if (found == null)
			{
				throw new AssertionError("No menu item " + text);
			}
			element = found;
		}
		return (JMenuItem) element;
	}
	
	private static MenuElement[] children(MenuElement element)
	{
		return element instanceof JMenu ? ((JMenu) element).getPopupMenu().getSubElements()
				: element.getSubElements();
	}
	
	/**
	 * Chooses a menu item without waiting for its handler, which may show a modal dialog.
	 */
	public static void click(MainFrame frame, String... path)
	{
		JMenuItem item = menuItem(frame, path);
		if (!item.isEnabled())
		{
			throw new AssertionError("Menu item is disabled: " + String.join(" > ", path));
		}
		SwingUtilities.invokeLater(item::doClick);
	}
	
	/**
	 * Waits until a condition holds, for up to 30 seconds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!onEdt(condition::getAsBoolean))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
	
	/**
	 * Waits for a shown dialog whose title contains a text.
	 */
	public static JDialog waitForDialog(String title) throws Exception
	{
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		waitFor("dialog " + title, () -> {
			for (Window window : Window.getWindows())
			{
				if (window instanceof JDialog && window.isShowing()
						&& ((JDialog) window).getTitle().contains(title))
				{
					dialog.set((JDialog) window);
					return true;
				}
			}
			return false;
		});
		return dialog.get();
	}
	
	/**
	 * Finds the first component of a type in a container, or null.
	 */
	public static <T extends Component> T find(Container container, Class<T> type)
	{
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child))
			{
				return type.cast(child);
			}
			if (child instanceof Container)
			{
				T found = find((Container) child, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
	
	/**
	 * Answers the option pane of a dialog (JOptionPane.OK_OPTION, YES_OPTION, ...) and returns
	 * its message.
	 */
	public static String answer(JDialog dialog, int option) throws Exception
	{
		return onEdt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class);
			pane.setValue(option);
			return String.valueOf(pane.getMessage());
		});
	}
	
	/**
	 * Chooses a file in the file chooser of a dialog.
	 */
	public static void chooseFile(JDialog dialog, File file) throws Exception
	{
		onEdt(() -> {
			JFileChooser chooser = find(dialog, JFileChooser.class);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}
}
