package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Receives the status changes of a {@link Debugger}.
 */
public interface StatusListener
{
	void onStatusChanged(Debugger debugger, String status);
}
