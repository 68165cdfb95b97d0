package monitor.architecture.nios2.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Devices;
import monitor.architecture.nios2.NDevices;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SamplesStore;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * The base of the New Project wizard and the project settings dialog: both edit a system and a
 * program configuration in their System and Program panels and, when the input is accepted, set
 * them on the architecture with the system's devices.
 */
abstract class ProjectDialog extends JDialog {
	/** How the dialog was closed. */
	public enum DlgAction { OK, CANCEL }

	protected final Nios2 arch;
	protected final SystemConfig sysConfig;
	protected final ProgramConfig progConfig;
	protected final SystemPanel systemPanel;
	protected final ProgramPanel programPanel;
	private DlgAction action = DlgAction.CANCEL;

	/**
	 * Builds the panels for the configurations to edit; samples is null where no sample program
	 * is offered.
	 */
	protected ProjectDialog(JFrame owner, boolean modal, Nios2 arch, String title, SystemConfig sysConfig,
			ProgramConfig progConfig, SamplesStore samples) {
		super(owner, title, modal);
		this.arch = arch;
		this.sysConfig = sysConfig;
		this.progConfig = progConfig;
		NDevices devices = new NDevices();
		programPanel = new ProgramPanel(progConfig, sysConfig, devices, samples);
		systemPanel = new SystemPanel(arch, sysConfig, devices, programPanel::showMemoryDevices);
	}

	/**
	 * Shows the dialog and returns how it was closed.
	 */
	public DlgAction showDialog() {
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return action;
	}

	/**
	 * Takes the input of both panels (sample sources are copied into projectDir, when given), sets
	 * the configurations and devices on the architecture and closes with OK; refused input keeps
	 * the dialog open.
	 */
	protected void finish(String projectDir) {
		if (systemPanel.apply(sysConfig) && programPanel.apply(progConfig, sysConfig, projectDir)) {
			commit();
			action = DlgAction.OK;
			dispose();
		}
	}

	/**
	 * Sets the edited configurations on the architecture and extracts the system's devices again.
	 */
	protected void commit() {
		arch.setSystemConfig(sysConfig);
		arch.setProgramConfig(progConfig);
		try {
			extractDevices(arch.getDevices(), sysConfig.getSystemPTF(), sysConfig.getCPUDevice());
		} catch (PTFFile.ParseException e) {
			Logger.error("Error loading system ptf: " + e);
		}
	}

	/**
	 * Extracts the CPUs of a system and the memory, other addressable and terminal devices that a
	 * CPU reaches.
	 */
	static void extractDevices(NDevices devices, PTFFile ptf, String cpu) throws PTFFile.ParseException {
		devices.extractCPUDevices(ptf);
		devices.extractAddressableDevices(cpu, ptf);
		devices.extractTerminalDevices(cpu, ptf);
	}

	/**
	 * Adds a row of a label, the field it names and an optional extra component to a panel with a
	 * GridBagLayout.
	 */
	static void addRow(JPanel panel, String label, JComponent field, JComponent extra) {
		int row = panel.getComponentCount();
		Insets insets = new Insets(2, 4, 2, 4);
		JLabel name = new JLabel(label);
		name.setLabelFor(field);
		panel.add(name, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, insets, 0, 0));
		panel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, insets, 0, 0));
		if (extra != null) {
			panel.add(extra, new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, insets, 0, 0));
		}
	}

	/**
	 * Lays out a dialog: its fields above a right-aligned row of buttons.
	 */
	static void layOut(JDialog dialog, Component fields, JButton... buttons) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : buttons) {
			row.add(button);
		}
		dialog.add(fields, BorderLayout.CENTER);
		dialog.add(row, BorderLayout.SOUTH);
	}

	/**
	 * Tells the user why input is refused and returns false.
	 */
	static boolean refuse(Component parent, String message) {
		Window window = SwingUtilities.getWindowAncestor(parent);
		String title = window instanceof JDialog ? ((JDialog) window).getTitle() : "";
		JOptionPane.showMessageDialog(parent, message, title + " - Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Returns whether a file exists; when it does not, the input is refused.
	 */
	static boolean checkFile(Component parent, String file) {
		return Util.isFile(file)
			|| refuse(parent, file.isEmpty() ? "A file name is missing." : "The file " + file + " does not exist.");
	}

	/**
	 * Selects the item of a combo box that has a name; the first item when none has it.
	 */
	static void select(JComboBox<?> box, String name) {
		int index = box.getItemCount() > 0 ? 0 : -1;
		for (int i = 0; i < box.getItemCount(); i++) {
			if (nameOf(box.getItemAt(i)).equals(name)) {
				index = i;
			}
		}
		box.setSelectedIndex(index);
	}

	/**
	 * Returns the name of a combo box's selected item, or null.
	 */
	static String selectedName(JComboBox<?> box) {
		return box.getSelectedItem() == null ? null : nameOf(box.getSelectedItem());
	}

	/**
	 * Returns the name of a combo box item: a device's name or the item's text.
	 */
	private static String nameOf(Object item) {
		return item instanceof Devices.Device ? ((Devices.Device) item).name : item.toString();
	}
}
