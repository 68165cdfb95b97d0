package monitor.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

import monitor.architecture.generic.Architecture;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.Dockable;

/**
 * Holds the user interface's shared parts: the main window, the component
 * factory, one action per event id and the dockable windows.
 * 
 * <p>
 * Windows built by reflection from a name alone reach it through
 * {@link #getInstance()}.
 * </p>
 */
public class UIManager
{
	/** The name of the main window component. */
	public static final String MAIN_WINDOW_NAME = "debug_client_main_window";
	
	private static UIManager instance;
	
	private final Architecture arch;
	
	private final ComponentFactory componentFactory = new ComponentFactory();
	
	private final Map<Object, EventAction> eventActions = new HashMap<Object, EventAction>();
	
	private final Map<String, DockableWindow> dockables = new LinkedHashMap<String, DockableWindow>();
	
	/**
	 * Creates the UI manager and registers the main window.
	 * 
	 * @param arch
	 *            the architecture.
	 */
	public UIManager(Architecture arch)
	{
		this.arch = arch;
		instance = this;
		try
		{
			this.componentFactory.registerComponent(MAIN_WINDOW_NAME,
					MainFrame.class.getConstructor(String.class));
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the UI manager last created.
	 */
	public static UIManager getInstance()
	{
		return instance;
	}
	
	public Architecture getArchitecture()
	{
		return this.arch;
	}
	
	public MainWindow getMainWindow()
	{
		return (MainWindow) this.componentFactory.getComponent(MAIN_WINDOW_NAME);
	}
	
	public Cursor getWaitCursor()
	{
		return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	}
	
	public ComponentFactory getComponentFactory()
	{
		return this.componentFactory;
	}
	
	/**
	 * Returns the action of an event id, created on first use.
	 */
	public synchronized Action getEventAction(Object id)
	{
		EventAction action = this.eventActions.get(id);
		if (action == null)
		{
			action = new EventAction(id);
			this.eventActions.put(id, action);
		}
		return action;
	}
	
	/**
	 * Makes the action of an event id call
	 * <code>target.method(Object eventId, ActionEvent event)</code>.
	 * 
	 * @throws NoSuchMethodException
	 *             if the target has no such public method.
	 */
	public void registerEventHandler(Object id, Object target, String method)
			throws NoSuchMethodException
	{
		Method handler = target.getClass().getMethod(method, Object.class, ActionEvent.class);
		((EventAction) getEventAction(id)).setHandler(target, handler);
	}
	
	public void registerDockable(DockableWindow window)
	{
		this.dockables.put(window.getPersistentId(), window);
	}
	
	/**
	 * Returns a registered dockable window by name, or <code>null</code>.
	 */
	public Dockable getDockable(String name)
	{
		return this.dockables.get(name);
	}
	
	/**
	 * Returns the registered dockable windows in the order of registration.
	 */
	public List<DockableWindow> getRegisteredDockableWindows()
	{
		return new ArrayList<DockableWindow>(this.dockables.values());
	}
	
	/**
	 * An action that calls the handler of its event id.
	 */
	private static class EventAction extends AbstractAction
	{
		private final Object id;
		
		private Object target;
		
		private Method handler;
		
		EventAction(Object id)
		{
			this.id = id;
		}
		
		void setHandler(Object target, Method handler)
		{
			this.target = target;
			this.handler = handler;
		}
		
		public void actionPerformed(ActionEvent event)
		{
			if (this.handler == null)
			{
				return;
			}
			EventListenerList.call(this.handler, this.target, this.id, event);
		}
	}
}
