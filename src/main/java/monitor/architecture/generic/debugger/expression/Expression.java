package monitor.architecture.generic.debugger.expression;

/**
 * An expression over registers, symbols and memory, as the user typed it.
 */
public class Expression
{
	private final String text;
	
	public Expression(String text)
	{
		this.text = text;
	}
	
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
