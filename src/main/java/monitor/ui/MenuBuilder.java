package monitor.ui;

import java.awt.Component;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Builds the menus of a menu bar. Menus begun while another is open are
 * nested in it.
 */
public class MenuBuilder
{
	private final JMenuBar menuBar;
	
	private final Deque<JMenu> openMenus = new ArrayDeque<JMenu>();
	
	private JMenu lastEndedMenu;
	
	public MenuBuilder(JMenuBar menuBar)
	{
		this.menuBar = menuBar;
	}
	
	/**
	 * Begins a menu, in the open menu if there is one, else on the menu bar.
	 * 
	 * @return the new menu.
	 */
	public JMenu beginMenu(String name)
	{
		JMenu menu = new JMenu(name);
		menu.setMnemonic(name.charAt(0));
		if (this.openMenus.isEmpty())
		{
			this.menuBar.add(menu);
		}
		else
		{
			this.openMenus.peek().add(menu);
		}
		this.openMenus.push(menu);
		return menu;
	}
	
	/**
	 * Ends the open menu.
	 */
	public void endMenu()
	{
		this.lastEndedMenu = this.openMenus.pop();
	}
	
	/**
	 * Opens again the menu last ended.
	 */
	public JMenu reopenMenu()
	{
		this.openMenus.push(this.lastEndedMenu);
		return this.lastEndedMenu;
	}
	
	public JMenuItem addMenuItem(Action action)
	{
		return this.openMenus.peek().add(action);
	}
	
	/**
	 * Adds an item at a position of the open menu.
	 */
	public JMenuItem addMenuItem(Action action, int index)
	{
		return this.openMenus.peek().insert(action, index);
	}
	
	public JMenuItem addMenuItem(JMenuItem item)
	{
		return this.openMenus.peek().add(item);
	}
	
	public void addSeparator()
	{
		this.openMenus.peek().addSeparator();
	}
	
	/**
	 * Adds a separator at a position of the open menu.
	 */
	public void addSeparator(int index)
	{
		this.openMenus.peek().insertSeparator(index);
	}
	
	/**
	 * Returns the position of an action's item in the open menu, or -1.
	 */
	public int getIndexOfMenuItem(Action action)
	{
		JMenu menu = this.openMenus.peek();
		for (int i = 0; i < menu.getMenuComponentCount(); i++)
		{
			Component item = menu.getMenuComponent(i);
			if (item instanceof JMenuItem && ((JMenuItem) item).getAction() == action)
			{
				return i;
			}
		}
		return -1;
	}
}
