package monitor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.Nios2;
import monitor.ui.MainFrame;
import monitor.ui.MenuBuilder;
import monitor.ui.ToolBarBuilder;
import monitor.ui.UIManager;

/**
 * Starts the program: creates the architecture, its user interface and the
 * main window.
 */
public class Main
{
	/**
	 * Starts the program on the Swing thread.
	 * 
	 * @param args
	 *            the command line; <code>-debug</code> adds the Debug
	 *            messages window.
	 */
	public static void main(final String[] args) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				if (start(args) == null)
				{
					System.exit(1);
				}
			}
		});
	}
	
	/**
	 * Builds and shows the main window. The process ends when the window is
	 * disposed.
	 * 
	 * @return the main window, or <code>null</code> if the start failed.
	 */
	public static MainFrame start(String[] args)
	{
		final Nios2 arch = new Nios2();
		if (!arch.init(args))
		{
			return null;
		}
		
		UIManager uiManager = new UIManager(arch);
		MainFrame frame = (MainFrame) uiManager.getMainWindow();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				arch.cleanup();
				System.exit(0);
			}
		});
		
		UserInterface ui = arch.getUserInterface();
		if (!(ui.preInit(args, uiManager) && ui.init(frame)
				&& ui.buildMenus(new MenuBuilder(frame.getJMenuBar()))
				&& ui.buildToolBar(new ToolBarBuilder(frame.getToolBar()))
				&& ui.initDockingLayout(frame.getDockingPort())))
		{
			return null;
		}
		
		frame.setVisible(true);
		return frame;
	}
}
