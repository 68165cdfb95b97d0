package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.memory.Memory;

/**
 * Evaluates expressions against the debugger's registers, symbols and memory.
 * 
 * <p>
 * An expression holds numbers (decimal or <code>0x</code> hex), register
 * names, symbols (their addresses), memory reads <code>mem8[..]</code>,
 * <code>mem16[..]</code>, <code>mem32[..]</code>, parentheses, the unary
 * operators <code>- ~ !</code> and the binary operators of C with C's
 * precedence. Values are unsigned and of the register size of the
 * architecture.
 * </p>
 */
public class ExpressionEvaluator
{
	/** A token: a number, a name, an operator, or any other character. */
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(0[xX][0-9a-fA-F]+|\\d+|[A-Za-z_.$][\\w.$]*|<<|>>|<=|>=|==|!=|&&|\\|\\||\\S)");
	
	/** The binary operators, from the lowest precedence up. */
	private static final List<List<String>> LEVELS = List.of(List.of("||"), List.of("&&"),
			List.of("|"), List.of("^"), List.of("&"), List.of("==", "!="), List.of("<", "<=", ">", ">="),
			List.of("<<", ">>"), List.of("+", "-"), List.of("*", "/", "%"));
	
	private final Debugger debugger;
	
	private final Memory memory;
	
	/** The register values by lower case name. */
	private volatile Map<String, BigInteger> registerValues = new HashMap<String, BigInteger>();
	
	/**
	 * @param debugger
	 *            the debugger whose symbols and register names expressions use.
	 * @param memory
	 *            the memory that expressions read.
	 */
	public ExpressionEvaluator(Debugger debugger, Memory memory)
	{
		this.debugger = debugger;
		this.memory = memory;
	}
	
	/**
	 * Takes the register values that expressions see.
	 */
	public void updateRegisterValues(Registers registers)
	{
		Map<String, BigInteger> values = new HashMap<String, BigInteger>();
		for (int i = 0; i < registers.getCount(); i++)
		{
			values.put(registers.getName(i).toLowerCase(), registers.getValue(i));
		}
		this.registerValues = values;
	}
	
	/**
	 * Returns the memory that expressions read.
	 */
	public Memory getMemory()
	{
		return this.memory;
	}
	
	/**
	 * Evaluates an expression.
	 * 
	 * @throws DebuggerException
	 *             with the reason, if the expression does not parse, names
	 *             something unknown or cannot be read.
	 */
	public BigInteger evaluate(Expression expression) throws DebuggerException
	{
		return new BigInteger(Long.toUnsignedString(new Parser(expression.getText()).parse()));
	}
	
	/** Returns the number of bits of a value. */
	private int bits()
	{
		return this.debugger.getArchitecture().getRegisterSize() * 8;
	}
	
	/**
	 * A recursive-descent parser that evaluates as it parses.
	 */
	private class Parser
	{
		private final List<String> tokens = new ArrayList<String>();
		
		private final List<Integer> positions = new ArrayList<Integer>();
		
		private int next;
		
		private final int bits = bits();
		
		private final long mask = this.bits >= 64 ? -1L : (1L << this.bits) - 1;
		
		Parser(String text)
		{
			Matcher matcher = TOKEN.matcher(text);
			while (matcher.find())
			{
				this.tokens.add(matcher.group(1));
				this.positions.add(matcher.start(1) + 1);
			}
		}
		
		long parse() throws DebuggerException
		{
			long value = this.binary(0);
			if (this.next < this.tokens.size())
			{
				throw this.unexpected();
			}
			return value;
		}
		
		private long binary(int level) throws DebuggerException
		{
			if (level == LEVELS.size())
			{
				return this.unary();
			}
			long left = this.binary(level + 1);
			while (this.next < this.tokens.size()
					&& LEVELS.get(level).contains(this.tokens.get(this.next)))
			{
				String operator = this.tokens.get(this.next++);
				left = this.apply(operator, left, this.binary(level + 1)) & this.mask;
			}
			return left;
		}
		
		private long apply(String operator, long left, long right) throws DebuggerException
		{
			if ((operator.equals("/") || operator.equals("%")) && right == 0)
			{
				throw new DebuggerException("Division by zero.");
			}
			boolean shiftOut = Long.compareUnsigned(right, this.bits) >= 0;
			int order = Long.compareUnsigned(left, right);
			return switch (operator)
			{
				case "||" -> left != 0 || right != 0 ? 1 : 0;
				case "&&" -> left != 0 && right != 0 ? 1 : 0;
				case "|" -> left | right;
				case "^" -> left ^ right;
				case "&" -> left & right;
				case "==" -> order == 0 ? 1 : 0;
				case "!=" -> order != 0 ? 1 : 0;
				case "<" -> order < 0 ? 1 : 0;
				case "<=" -> order <= 0 ? 1 : 0;
				case ">" -> order > 0 ? 1 : 0;
				case ">=" -> order >= 0 ? 1 : 0;
				case "<<" -> shiftOut ? 0 : left << right;
				case ">>" -> shiftOut ? 0 : left >>> right;
				case "+" -> left + right;
				case "-" -> left - right;
				case "*" -> left * right;
				case "/" -> Long.divideUnsigned(left, right);
				default -> Long.remainderUnsigned(left, right);
			};
		}
		
		private long unary() throws DebuggerException
		{
			String token = this.take();
			return switch (token)
			{
				case "-" -> -this.unary() & this.mask;
				case "~" -> ~this.unary() & this.mask;
				case "!" -> this.unary() == 0 ? 1 : 0;
				default -> this.primary(token);
			};
		}
		
		private long primary(String token) throws DebuggerException
		{
			if (token.equals("("))
			{
				long value = this.binary(0);
				this.expect(")");
				return value;
			}
			if (Character.isDigit(token.charAt(0)))
			{
				return new BigInteger(token.toLowerCase().startsWith("0x") ? token.substring(2)
						: token, token.toLowerCase().startsWith("0x") ? 16 : 10).longValue() & this.mask;
			}
			if (!token.matches("[A-Za-z_.$].*"))
			{
				this.next--;
				throw this.unexpected();
			}
			if (token.matches("mem(8|16|32)") && this.next < this.tokens.size()
					&& this.tokens.get(this.next).equals("["))
			{
				this.next++;
				long address = this.binary(0);
				this.expect("]");
				int size = Integer.parseInt(token.substring(3)) / 8;
				try
				{
					return memory.read(BigInteger.valueOf(address), size).longValue();
				}
				catch (DebuggerException e)
				{
					throw new DebuggerException("Cannot read " + token + "[0x"
							+ Long.toHexString(address) + "]: " + e.getMessage(), e);
				}
			}
			String name = token.toLowerCase();
			if (registerValues.containsKey(name))
			{
				BigInteger value = registerValues.get(name);
				if (value == null)
				{
					throw new DebuggerException("Register " + token + " has no value yet.");
				}
				return value.longValue() & this.mask;
			}
			BigInteger address = debugger.getSymbols().getAddress(token);
			if (address == null)
			{
				throw new DebuggerException("Unknown name '" + token + "'.");
			}
			return address.longValue() & this.mask;
		}
		
		/** Takes the next token, which must be there. */
		private String take() throws DebuggerException
		{
			if (this.next == this.tokens.size())
			{
				throw new DebuggerException("Syntax error: the expression ends too soon.");
			}
			return this.tokens.get(this.next++);
		}
		
		private void expect(String token) throws DebuggerException
		{
			if (!this.take().equals(token))
			{
				this.next--;
				throw new DebuggerException("Syntax error: '" + token + "' expected at position "
						+ this.positions.get(this.next) + ".");
			}
		}
		
		private DebuggerException unexpected()
		{
			return new DebuggerException("Syntax error: unexpected '" + this.tokens.get(this.next)
					+ "' at position " + this.positions.get(this.next) + ".");
		}
	}
}
