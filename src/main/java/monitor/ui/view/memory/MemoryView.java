package monitor.ui.view.memory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.NumberFormat;
import monitor.ui.UIManager;
import monitor.ui.components.FileChooser;
import monitor.ui.view.DebugView;

/**
 * Shows the memory of the target from an address, in rows of
 * {@link #ROW_BYTES} bytes, in the chosen element size and number format. A
 * value edited in place is written to the target.
 */
public class MemoryView extends DebugView implements MemoryDisplay
{
	/** Asks for an address and shows the memory from there. */
	public static final Object EVENT_GOTO_ADDRESS = new Object();
	
	/** Asks for a start and end address and a value, and fills the range. */
	public static final Object EVENT_FILL = new Object();
	
	/** Writes the bytes of a chosen file to memory from an address. */
	public static final Object EVENT_LOAD_FILE = new Object();
	
	/** The bytes shown in a row. */
	public static final int ROW_BYTES = 16;
	
	/** The number of rows shown. */
	private static final int ROWS = 32;
	
	private static final String[] FORMAT_NAMES = { "Hexadecimal", "Decimal" };
	
	private final GotoAddressPanel gotoAddressPanel = new GotoAddressPanel();
	
	private final int[] sizes = this.arch.getMemoryElementSizes();
	
	private final JComboBox<String> sizeBox = new JComboBox<String>();
	
	private final JComboBox<String> formatBox = new JComboBox<String>(FORMAT_NAMES);
	
	/** The first address shown. */
	private BigInteger address = BigInteger.ZERO;
	
	/** The values shown, or <code>null</code>. */
	private BigInteger[] values;
	
	public MemoryView()
	{
		UIManager.getInstance().getEventAction(EVENT_GOTO_ADDRESS).putValue(Action.NAME,
				"Go to Address...");
		UIManager.getInstance().getEventAction(EVENT_FILL).putValue(Action.NAME,
				"Fill Memory...");
		UIManager.getInstance().getEventAction(EVENT_LOAD_FILE).putValue(Action.NAME,
				"Load File into Memory...");
		registerHandler(EVENT_GOTO_ADDRESS, "handleGotoAddress");
		registerHandler(EVENT_FILL, "handleFill");
		registerHandler(EVENT_LOAD_FILE, "handleLoadFile");
		for (int size : this.sizes)
		{
			this.sizeBox.addItem(this.arch.getMemoryElementSizeName(size));
		}
		this.sizeBox.setSelectedIndex(this.sizes.length - 1);
		this.sizeBox.addActionListener(e -> displayMemory(this.address));
		this.formatBox.addActionListener(e -> this.model.fireTableDataChanged());
		this.gotoAddressPanel.addressField.addActionListener(
				e -> goTo(this.gotoAddressPanel.addressField.getText()));
		this.gotoAddressPanel.refreshButton.addActionListener(e -> {
			getDebugger().getMemory().setOperationMode(true, Memory.DiffMode.DO_DIFF);
			refresh();
		});
		this.gotoAddressPanel.add(this.sizeBox);
		this.gotoAddressPanel.add(this.formatBox);
		add(this.gotoAddressPanel, BorderLayout.NORTH);
		showAddress();
		start(EVENT_GOTO_ADDRESS, EVENT_FILL, EVENT_LOAD_FILE);
	}
	
	/**
	 * Returns the panel of the address field and the Refresh button.
	 */
	public GotoAddressPanel getGotoAddressPanel()
	{
		return this.gotoAddressPanel;
	}
	
	/**
	 * Shows the memory from an address, aligned to the element size, and
	 * brings the window to the front.
	 */
	public void displayMemory(BigInteger address)
	{
		this.address = address.subtract(address.mod(BigInteger.valueOf(elementSize())));
		showAddress();
		this.model.fireTableStructureChanged();
		refresh();
		showWindow();
	}
	
	/**
	 * Returns the first address shown.
	 */
	public BigInteger getCurrentMemoryAddress()
	{
		return this.address;
	}
	
	/**
	 * Asks for an address and shows the memory from there.
	 */
	public void handleGotoAddress(Object eventId, ActionEvent event)
	{
		String text = ask("Go to Address", "Address:", formatAddress(this.address));
		if (text != null)
		{
			goTo(text);
		}
	}
	
	/**
	 * Asks for a start and end address and a value, and writes the value over
	 * the range, both ends included, in the chosen element size.
	 */
	public void handleFill(Object eventId, ActionEvent event)
	{
		JTextField start = new JTextField(formatAddress(this.address));
		JTextField end = new JTextField();
		JTextField value = new JTextField();
		JPanel panel = new JPanel(new GridLayout(0, 2));
		panel.add(new JLabel("Start address:"));
		panel.add(start);
		panel.add(new JLabel("End address:"));
		panel.add(end);
		panel.add(new JLabel("Value (" + this.sizeBox.getSelectedItem() + ", "
				+ this.formatBox.getSelectedItem() + "):"));
		panel.add(value);
		if (JOptionPane.showConfirmDialog(this, panel, "Fill Memory",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		{
			return;
		}
		BigInteger first = parseAddress("Fill Memory", start.getText());
		BigInteger last = parseAddress("Fill Memory", end.getText());
		BigInteger fill = parseValue("Fill Memory", value.getText());
		if (first == null || last == null || fill == null)
		{
			return;
		}
		if (last.compareTo(first) < 0)
		{
			showError("Fill Memory", "The end address is before the start address.");
			return;
		}
		BigInteger[] fills = new BigInteger[last.subtract(first).intValue() / elementSize() + 1];
		Arrays.fill(fills, fill);
		write("Fill Memory", first, fills, elementSize());
		displayMemory(first);
	}
	
	/**
	 * Asks for a file and an address, and writes the file's bytes to memory
	 * from that address.
	 */
	public void handleLoadFile(Object eventId, ActionEvent event)
	{
		FileChooser chooser = new FileChooser();
		chooser.setDialogTitle("Load File into Memory");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		File file = chooser.getSelectedFile();
		String text = ask("Load Address", "Write " + file.getName() + " from address:",
				formatAddress(this.address));
		BigInteger start = text == null ? null : parseAddress("Load File into Memory", text);
		if (start == null)
		{
			return;
		}
		try
		{
			byte[] bytes = Files.readAllBytes(file.toPath());
			BigInteger[] fileValues = new BigInteger[bytes.length];
			for (int i = 0; i < bytes.length; i++)
			{
				fileValues[i] = BigInteger.valueOf(bytes[i] & 0xFF);
			}
			write("Load File into Memory", start, fileValues, 1);
			displayMemory(start);
		}
		catch (IOException e)
		{
			showError("Load File into Memory", "Could not read " + file + ". (" + e + ")");
		}
	}
	
	/**
	 * Writes values to the target; the next read marks the values that
	 * changed.
	 */
	private void write(String title, BigInteger start, BigInteger[] newValues, int size)
	{
		Debugger debugger = getDebugger();
		try
		{
			debugger.writeMemoryValues(start, newValues, size);
		}
		catch (DebuggerException e)
		{
			showError(title, "Could not write to memory. (" + e + ")");
		}
		debugger.getMemory().setOperationMode(true, Memory.DiffMode.DO_DIFF);
	}
	
	private void goTo(String text)
	{
		BigInteger newAddress = parseAddress("Go to Address", text);
		if (newAddress != null)
		{
			displayMemory(newAddress);
		}
	}
	
	/**
	 * Parses a hex address; one that does not parse is reported.
	 * 
	 * @return the address, or <code>null</code>.
	 */
	private BigInteger parseAddress(String title, String text)
	{
		try
		{
			return this.arch.convertStringToMemoryAddressValue(text, NumberFormat.HEX);
		}
		catch (NumberFormatException e)
		{
			showError(title, "Not a valid address: " + text);
			return null;
		}
	}
	
	/**
	 * Parses a value in the chosen element size and number format; one that
	 * does not parse is reported.
	 * 
	 * @return the value, or <code>null</code>.
	 */
	private BigInteger parseValue(String title, String text)
	{
		try
		{
			return Util.convertFromString(text, elementSize(), getFormat());
		}
		catch (NumberFormatException e)
		{
			showError(title, "Not a valid " + this.sizeBox.getSelectedItem() + " value: " + text);
			return null;
		}
	}
	
	private String formatAddress(BigInteger value)
	{
		return this.arch.convertMemoryAddressValueToString(value, NumberFormat.HEX, true, true);
	}
	
	private void showAddress()
	{
		this.gotoAddressPanel.addressField.setText(formatAddress(this.address));
	}
	
	private int elementSize()
	{
		return this.sizes[this.sizeBox.getSelectedIndex()];
	}
	
	private NumberFormat getFormat()
	{
		return NumberFormat.values()[this.formatBox.getSelectedIndex()];
	}
	
	/**
	 * Returns the address of the value in a cell.
	 */
	private BigInteger getAddress(int row, int column)
	{
		return this.address.add(BigInteger.valueOf((long) row * ROW_BYTES + (column - 1)
				* elementSize()));
	}
	
	protected void update(Debugger debugger)
	{
		this.values = null;
		if (debugger != null)
		{
			try
			{
				this.values = debugger.getMemory().read(this.address, ROWS * ROW_BYTES / elementSize(),
						elementSize());
			}
			catch (DebuggerException e)
			{
				Logger.error("ERROR: Could not read memory at " + formatAddress(this.address)
						+ ". (" + e + ")");
			}
		}
		this.model.fireTableDataChanged();
	}
	
	protected boolean isMarked(int row, int column)
	{
		return column > 0 && getDebugger() != null
				&& getDebugger().getMemory().isChanged(getAddress(row, column), elementSize());
	}
	
	protected String[] getColumnNames()
	{
		String[] names = new String[ROW_BYTES / elementSize() + 1];
		names[0] = "Address";
		for (int i = 1; i < names.length; i++)
		{
			names[i] = "+" + Integer.toHexString((i - 1) * elementSize()).toUpperCase();
		}
		return names;
	}
	
	protected int rowCount()
	{
		return this.values == null ? 0 : ROWS;
	}
	
	protected Object getCell(int row, int column)
	{
		if (column == 0)
		{
			return formatAddress(getAddress(row, 1));
		}
		return Util.convertToString(this.values[(row * ROW_BYTES) / elementSize() + column - 1],
				elementSize(), getFormat(), getFormat() == NumberFormat.HEX, false);
	}
	
	protected boolean isEditable(int row, int column)
	{
		return column > 0;
	}
	
	protected void edit(int row, int column, String text)
	{
		BigInteger value = parseValue("Memory", text);
		if (value != null)
		{
			write("Memory", getAddress(row, column), new BigInteger[] { value }, elementSize());
			refresh();
		}
	}
	
	/**
	 * The address field and the Refresh button above the memory.
	 */
	public static class GotoAddressPanel extends JPanel
	{
		private final JTextField addressField = new JTextField(12);
		
		private final JButton refreshButton = new JButton("Refresh");
		
		public GotoAddressPanel()
		{
			add(new JLabel("Address:"));
			add(this.addressField);
			add(this.refreshButton);
			this.refreshButton.setEnabled(false);
		}
		
		/**
		 * Returns the button that reads the memory shown again.
		 */
		public JButton getRefreshButton()
		{
			return this.refreshButton;
		}
	}
}
