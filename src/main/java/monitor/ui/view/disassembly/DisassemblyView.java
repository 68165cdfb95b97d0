package monitor.ui.view.disassembly;

import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.JPanel;

import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.ui.UIManager;

/**
 * Shows the instructions of the target around an address.
 */
public class DisassemblyView extends JPanel implements InstructionDisplay
{
	/** Asks for an address or symbol and shows the instructions there. */
	public static final Object EVENT_GOTO_INSTRUCTION = new Object();
	
	// TODO issue 8
	public DisassemblyView()
	{
		UIManager.getInstance().getEventAction(EVENT_GOTO_INSTRUCTION).putValue(Action.NAME,
				"Go To Instruction...");
	}
	
	public void displayInstruction(BigInteger address)
	{
	}
	
	public BigInteger getCurrentInstructionAddress()
	{
		return null;
	}
}
