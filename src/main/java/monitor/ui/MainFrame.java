package monitor.ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;
import org.flexdock.docking.defaults.DefaultDockingPort;

/**
 * The main frame: the menu bar, the tool bar and the docking port that holds
 * the docked windows.
 */
public class MainFrame extends JFrame implements MainWindow
{
	private final JToolBar toolBar;
	
	private final DefaultDockingPort dockingPort;
	
	/**
	 * Creates the main frame.
	 * 
	 * @param name
	 *            the component name.
	 */
	public MainFrame(String name)
	{
		setName(name);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setJMenuBar(new JMenuBar());
		this.toolBar = new JToolBar();
		this.toolBar.setFloatable(false);
		this.dockingPort = new DefaultDockingPort();
		getContentPane().add(this.toolBar, BorderLayout.NORTH);
		getContentPane().add(this.dockingPort, BorderLayout.CENTER);
		setSize(1024, 768);
		setLocationRelativeTo(null);
	}
	
	public JFrame getFrame()
	{
		return this;
	}
	
	public void setTitleText(String text)
	{
		setTitle(text);
	}
	
	public JToolBar getToolBar()
	{
		return this.toolBar;
	}
	
	public DockingPort getDockingPort()
	{
		return this.dockingPort;
	}
}
