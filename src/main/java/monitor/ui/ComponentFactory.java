package monitor.ui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the named components of the user interface and hands them out by
 * name.
 */
public class ComponentFactory
{
	private final Map<String, Component> components = new HashMap<String, Component>();
	
	/**
	 * Builds a component and registers it under a name.
	 * 
	 * @param name
	 *            the component name, passed as the first constructor argument.
	 * @param constructor
	 *            the constructor.
	 * @param extra
	 *            the further constructor arguments.
	 */
	public void registerComponent(String name, Constructor<?> constructor,
			Object... extra)
	{
		Object[] args = new Object[extra.length + 1];
		args[0] = name;
		System.arraycopy(extra, 0, args, 1, extra.length);
		try
		{
			this.components.put(name, (Component) constructor.newInstance(args));
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException("Error creating component " + name + ".", e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException("Error creating component " + name + ".", e);
		}
	}
	
	/**
	 * Returns a component by name, or <code>null</code> if none is registered
	 * under that name.
	 */
	public Component getComponent(String name)
	{
		return this.components.get(name);
	}
}
