package monitor.ui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Builds the buttons of a tool bar.
 */
public class ToolBarBuilder
{
	private final JToolBar toolBar;
	
	public ToolBarBuilder(JToolBar toolBar)
	{
		this.toolBar = toolBar;
	}
	
	/**
	 * Adds a button for an action; the button shows the action's icon, or its
	 * name when it has none.
	 */
	public JButton addButton(Action action)
	{
		JButton button = this.toolBar.add(action);
		button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
		return button;
	}
	
	public void addSeparator()
	{
		this.toolBar.addSeparator();
	}
}
