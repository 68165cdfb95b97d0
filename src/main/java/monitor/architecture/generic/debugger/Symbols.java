package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

/**
 * The symbols of the program: names and their addresses, both ways.
 */
public abstract class Symbols
{
	private final Map<String, BigInteger> addresses = new TreeMap<String, BigInteger>();
	
	private final Map<BigInteger, String> names = new TreeMap<BigInteger, String>();
	
	/**
	 * Imports the symbols of the current program, replacing those held.
	 * 
	 * @return <code>false</code> if there are none to import.
	 */
	public abstract boolean importSymbols();
	
	/**
	 * Forgets all symbols.
	 */
	protected synchronized void clear()
	{
		this.addresses.clear();
		this.names.clear();
	}
	
	/**
	 * Adds a symbol; an address keeps the first name added for it.
	 */
	protected synchronized void addSymbol(String name, BigInteger address)
	{
		this.addresses.put(name, address);
		if (!this.names.containsKey(address))
		{
			this.names.put(address, name);
		}
	}
	
	/**
	 * Returns the address of a symbol, or <code>null</code>.
	 */
	public synchronized BigInteger getAddress(String name)
	{
		return this.addresses.get(name);
	}
	
	/**
	 * Returns the symbol at an address, or <code>null</code>.
	 */
	public synchronized String getSymbol(BigInteger address)
	{
		return this.names.get(address);
	}
	
	/**
	 * Returns all symbols, by name.
	 */
	public synchronized Map<String, BigInteger> getSymbols()
	{
		return new TreeMap<String, BigInteger>(this.addresses);
	}
}
