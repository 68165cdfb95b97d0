package monitor.architecture.generic.debugger.expression;

/**
 * An expression over registers, symbols and memory, as the user typed it.
 */
public class Expression
{
	private final String text;
	
	/**
	 * @param text
	 *            the expression as typed.
	 */
	public Expression(String text)
	{
		this.text = text;
	}
	
	/**
	 * Returns the expression as typed.
	 */
	public String getText()
	{
		return this.text;
	}
	
	@Override
	public String toString()
	{
		return this.text;
	}
}
