package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Receives the debug action events of a {@link Debugger}.
 */
public interface DebugEventListener
{
	void onDebugActionStart(Debugger debugger);
	
	void onDebugActionEnd(Debugger debugger);
	
	void onSingleStepStart(Debugger debugger);
	
	void onSingleStepEnd(Debugger debugger);
	
	void onContinueStart(Debugger debugger);
	
	/**
	 * @param forcedHalt
	 *            if the continue was stopped by the user.
	 */
	void onContinueEnd(Debugger debugger, boolean forcedHalt);
	
	void onSystemReset(Debugger debugger);
}
