package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

/**
 * The source lines of the program, by address.
 */
public abstract class SourceCode
{
	private final Map<BigInteger, SourceLine> lines = new TreeMap<BigInteger, SourceLine>();
	
	/**
	 * Imports the source lines of the current program, replacing those held.
	 * 
	 * @return <code>false</code> if there are none to import.
	 */
	public abstract boolean importSourceCode();
	
	/**
	 * Forgets all source lines.
	 */
	protected synchronized void clear()
	{
		this.lines.clear();
	}
	
	/**
	 * Adds the source line whose code starts at an address.
	 */
	protected synchronized void addSourceLine(BigInteger address, SourceLine line)
	{
		this.lines.put(address, line);
	}
	
	/**
	 * Returns the source line whose code starts at an address, or
	 * <code>null</code>.
	 */
	public synchronized SourceLine getSourceLine(BigInteger address)
	{
		return this.lines.get(address);
	}
	
	/**
	 * A line of a source file.
	 */
	public static class SourceLine
	{
		/** The path of the source file. */
		public final String fileName;
		
		/** The number of the line, from 1. */
		public final int lineNumber;
		
		/** The text of the line, or <code>null</code> if the file is not at hand. */
		public final String text;
		
		/**
		 * @param fileName
		 *            the path of the source file.
		 * @param lineNumber
		 *            the number of the line, from 1.
		 * @param text
		 *            the text of the line, or <code>null</code>.
		 */
		public SourceLine(String fileName, int lineNumber, String text)
		{
			this.fileName = fileName;
			this.lineNumber = lineNumber;
			this.text = text;
		}
	}
}
