package monitor.architecture.generic.event;

import monitor.architecture.generic.Architecture;

/**
 * Receives the debugging session events of an {@link Architecture}.
 */
public interface SessionListener
{
	void onSessionPreStart(Architecture arch);
	
	void onSessionStart(Architecture arch);
	
	void onSessionPreEnd(Architecture arch);
	
	void onSessionEnd(Architecture arch);
	
	void onSessionClear(Architecture arch);
}
