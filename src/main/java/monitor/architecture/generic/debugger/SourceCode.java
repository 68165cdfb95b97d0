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
	
	protected synchronized void clear()
	{
		this.lines.clear();
	}
	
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
		public final String fileName;
		
		public final int lineNumber;
		
		/** The text of the line, or <code>null</code> if the file is not at hand. */
		public final String text;
		
		public SourceLine(String fileName, int lineNumber, String text)
		{
			this.fileName = fileName;
			this.lineNumber = lineNumber;
			this.text = text;
		}
	}
}
