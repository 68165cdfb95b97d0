package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * A decoded instruction at an address.
 */
public abstract class Instruction
{
	private final BigInteger address;
	
	private final BigInteger value;
	
	/**
	 * @param address
	 *            the address of the instruction.
	 * @param value
	 *            the encoding of the instruction.
	 */
	public Instruction(BigInteger address, BigInteger value)
	{
		this.address = address;
		this.value = value;
	}
	
	/**
	 * Returns the address of the instruction.
	 */
	public BigInteger getAddress()
	{
		return this.address;
	}
	
	/**
	 * Returns the encoding of the instruction.
	 */
	public BigInteger getValue()
	{
		return this.value;
	}
	
	/**
	 * Returns the mnemonic.
	 */
	public abstract String getOpCodeAsString();
	
	/**
	 * Returns the operands, separated by commas.
	 */
	public abstract String getOperandsAsString();
	
	/**
	 * Returns the address a branch, jump or call goes to, or
	 * <code>null</code> for other instructions.
	 */
	public abstract BigInteger getTargetAddress();
	
	@Override
	public String toString()
	{
		String operands = getOperandsAsString();
		return operands.length() > 0 ? getOpCodeAsString() + " " + operands : getOpCodeAsString();
	}
}
