package monitor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes messages of registered types to their outputs.
 * 
 * <p>
 * A message type is any object. Each registered type has an output and a
 * color; a message of a type without an output goes to standard output
 * (debug and info) or standard error (all others).
 * </p>
 */
public final class Logger
{
	/** Debug message type. */
	public static final Object MSG_DEBUG = new Object();
	
	/** Information message type. */
	public static final Object MSG_INFO = new Object();
	
	/** Warning message type. */
	public static final Object MSG_WARNING = new Object();
	
	/** Error message type. */
	public static final Object MSG_ERROR = new Object();
	
	public static final Color MSG_DEBUG_COLOR = Color.GRAY;
	
	public static final Color MSG_INFO_COLOR = Color.BLACK;
	
	public static final Color MSG_WARNING_COLOR = new Color(255, 128, 0);
	
	public static final Color MSG_ERROR_COLOR = Color.RED;
	
	/**
	 * A destination for messages.
	 */
	public interface Output
	{
		/**
		 * Writes one line of text in a color.
		 * 
		 * @param text
		 *            the line.
		 * @param color
		 *            the color.
		 */
		void writeLine(String text, Color color);
	}
	
	private static final Map<Object, Output> outputs = new HashMap<Object, Output>();
	
	private static final Map<Object, Color> colors = new HashMap<Object, Color>();
	
	private Logger()
	{
	}
	
	/**
	 * Registers the output and color of a message type.
	 */
	public static synchronized void registerMessageType(Object type, Output output,
			Color color)
	{
		outputs.put(type, output);
		colors.put(type, color);
	}
	
	/**
	 * Logs a message of a type in the type's color.
	 */
	public static void log(Object type, String message)
	{
		log(type, message, null);
	}
	
	private static void log(Object type, String message, Color color)
	{
		Output output;
		synchronized (Logger.class)
		{
			output = outputs.get(type);
			if (color == null)
			{
				color = colors.get(type);
			}
		}
		if (output != null)
		{
			output.writeLine(message, color != null ? color : Color.BLACK);
		}
		else if (type == MSG_DEBUG || type == MSG_INFO)
		{
			System.out.println(message);
		}
		else
		{
			System.err.println(message);
		}
	}
	
	public static void debug(String message)
	{
		log(MSG_DEBUG, message);
	}
	
	public static void info(String message)
	{
		log(MSG_INFO, message);
	}
	
	/**
	 * Logs an information message in a given color.
	 */
	public static void info(String message, Color color)
	{
		log(MSG_INFO, message, color);
	}
	
	public static void warning(String message)
	{
		log(MSG_WARNING, message);
	}
	
	public static void error(String message)
	{
		log(MSG_ERROR, message);
	}
}
