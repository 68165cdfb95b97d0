package monitor.architecture.generic.ui.memory;

import java.math.BigInteger;

/**
 * A view that shows the memory of the target.
 */
public interface MemoryDisplay
{
	/**
	 * Shows the memory from an address.
	 */
	void displayMemory(BigInteger address);
	
	/**
	 * Returns the first address shown.
	 */
	BigInteger getCurrentMemoryAddress();
}
