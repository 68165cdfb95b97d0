package monitor.misc;

/**
 * The number formats in which values are shown and entered.
 */
public enum NumberFormat
{
	HEX(16, "0x"), DECIMAL(10, "");
	
	private final int radix;
	
	private final String prefix;
	
	private NumberFormat(int radix, String prefix)
	{
		this.radix = radix;
		this.prefix = prefix;
	}
	
	public int getRadix()
	{
		return this.radix;
	}
	
	/**
	 * Returns the prefix that marks a number of this format ("0x" for hex).
	 */
	public String getPrefix()
	{
		return this.prefix;
	}
}
