package monitor.ui.view.memory;

import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.ui.UIManager;

/**
 * Shows the memory of the target from an address.
 */
public class MemoryView extends JPanel implements MemoryDisplay
{
	public static final Object EVENT_GOTO_ADDRESS = new Object();
	
	public static final Object EVENT_FILL = new Object();
	
	public static final Object EVENT_LOAD_FILE = new Object();
	
	private final GotoAddressPanel gotoAddressPanel = new GotoAddressPanel();
	
	// TODO issue 8
	public MemoryView()
	{
		UIManager.getInstance().getEventAction(EVENT_GOTO_ADDRESS).putValue(Action.NAME,
				"Go to Address...");
		UIManager.getInstance().getEventAction(EVENT_FILL).putValue(Action.NAME,
				"Fill Memory...");
		UIManager.getInstance().getEventAction(EVENT_LOAD_FILE).putValue(Action.NAME,
				"Load File into Memory...");
		add(this.gotoAddressPanel);
	}
	
	public GotoAddressPanel getGotoAddressPanel()
	{
		return this.gotoAddressPanel;
	}
	
	public void displayMemory(BigInteger address)
	{
	}
	
	public BigInteger getCurrentMemoryAddress()
	{
		return null;
	}
	
	/**
	 * The address field and the Refresh button above the memory.
	 */
	public static class GotoAddressPanel extends JPanel
	{
		private final JButton refreshButton = new JButton("Refresh");
		
		public GotoAddressPanel()
		{
			add(this.refreshButton);
		}
		
		public JButton getRefreshButton()
		{
			return this.refreshButton;
		}
	}
}
