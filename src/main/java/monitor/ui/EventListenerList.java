package monitor.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of event listeners whose methods are invoked by reflection.
 * 
 * @param <T>
 *            the listener type.
 */
public class EventListenerList<T>
{
	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();
	
	public void addListener(T listener)
	{
		this.listeners.add(listener);
	}
	
	/**
	 * @return <code>true</code> if the listener was in the list.
	 */
	public boolean removeListener(T listener)
	{
		return this.listeners.remove(listener);
	}
	
	/**
	 * Invokes a method on every listener, in the order they were added.
	 * 
	 * @param method
	 *            the listener method.
	 * @param args
	 *            the arguments of the method.
	 */
	public void invoke(Method method, Object... args)
	{
		for (T listener : this.listeners)
		{
			call(method, listener, args);
		}
	}
	
	/**
	 * Invokes a method on a target; what the method throws is thrown on,
	 * unchecked.
	 */
	static void call(Method method, Object target, Object... args)
	{
		try
		{
			method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}
}
