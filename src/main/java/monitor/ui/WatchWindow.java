package monitor.ui;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.misc.NumberFormat;

/**
 * The Watches window: expressions and their values, in hex and decimal, or
 * their errors, evaluated after each debug action.
 */
public class WatchWindow extends DebugWindow
{
	private static final String[] NO_VALUE = { "", "" };
	
	private final List<Expression> expressions = new CopyOnWriteArrayList<Expression>();
	
	/** The last values (hex, decimal) of the expressions (Swing thread). */
	private final Map<Expression, String[]> values = new HashMap<Expression, String[]>();
	
	private final RowModel model = new RowModel("Expression", "Hex", "Decimal");
	
	private final JTable table = new JTable(this.model);
	
	/**
	 * Creates the window.
	 */
	public WatchWindow(String name)
	{
		super(name, "Watches");
		setContent(this.table, button("Add...", this::add), button("Remove", this::remove));
	}
	
	@Override
	protected void update()
	{
		Map<Expression, String[]> values = new HashMap<Expression, String[]>();
		for (Expression expression : this.expressions)
		{
			values.put(expression, evaluate(expression));
		}
		SwingUtilities.invokeLater(() -> {
			this.values.putAll(values);
			showValues();
		});
	}
	
	/**
	 * Evaluates an expression in the session, when the target is stopped.
	 * 
	 * @return the value in hex and in decimal, the error, or no value.
	 */
	private String[] evaluate(Expression expression)
	{
		Debugger debugger = this.arch.getDebugger();
		if (debugger == null || !debugger.isInSession() || debugger.areDebugActionsInProgress())
		{
			return NO_VALUE;
		}
		try
		{
			BigInteger value = debugger.getExpressionEvaluator().evaluate(expression);
			return new String[] { this.arch.convertRegisterValueToString(value, NumberFormat.HEX, false, true),
					value.toString() };
		}
		catch (DebuggerException e)
		{
			return new String[] { e.getMessage(), "" };
		}
	}
	
	/**
	 * Shows the expressions with their last values.
	 */
	private void showValues()
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Expression expression : this.expressions)
		{
			String[] value = this.values.getOrDefault(expression, NO_VALUE);
			rows.add(new Object[] { expression.getText(), value[0], value[1] });
		}
		this.model.setRows(rows);
	}
	
	/**
	 * Asks for an expression and adds it with its value.
	 */
	private void add()
	{
		String text = JOptionPane.showInputDialog(this, "Expression:", "Add Watch",
				JOptionPane.PLAIN_MESSAGE);
		if (text != null && !text.isBlank())
		{
			Expression expression = new Expression(text.trim());
			this.expressions.add(expression);
			this.values.put(expression, evaluate(expression));
			showValues();
		}
	}
	
	/**
	 * Removes the selected expressions.
	 */
	private void remove()
	{
		int[] rows = this.table.getSelectedRows();
		for (int i = rows.length - 1; i >= 0; i--)
		{
			this.values.remove(this.expressions.remove(rows[i]));
		}
		showValues();
	}
}
