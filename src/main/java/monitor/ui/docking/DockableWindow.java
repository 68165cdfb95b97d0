package monitor.ui.docking;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import org.flexdock.docking.DockingConstants;
import org.flexdock.docking.DockingManager;
import org.flexdock.view.View;

/**
 * A window that docks in the main window. The user may close it; its menu
 * item shows it again.
 */
public class DockableWindow extends View
{
	private final JMenuItem menuItem;
	
	/**
	 * @param name
	 *            the window's name (its persistent id).
	 * @param title
	 *            the title.
	 */
	public DockableWindow(String name, String title)
	{
		super(name, title);
		addAction(DockingConstants.CLOSE_ACTION);
		this.menuItem = new JMenuItem(new AbstractAction(title)
		{
			public void actionPerformed(ActionEvent e)
			{
				showWindow();
			}
		});
	}
	
	/**
	 * Returns the menu item that shows the window again.
	 */
	public JMenuItem getMenuItem()
	{
		return this.menuItem;
	}
	
	/**
	 * Shows the window: docks it again where it was if it is closed, and
	 * brings it to the front of its tabs.
	 */
	public void showWindow()
	{
		DockingManager.display(this);
	}
}
