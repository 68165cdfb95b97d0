package monitor.architecture.nios2.ui;

import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import monitor.architecture.generic.Devices;
import monitor.architecture.nios2.NDevices;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * The System panel of the project dialogs: the SOPC Builder system (PTF file), its SOF file, the
 * processor, the download cable and the JTAG UART terminal (or none).
 */
class SystemPanel extends JPanel {
	/** The chooser description of SOF files. */
	static final String SOF_FILES = "SRAM Object Files (*.sof)";

	private static final String NO_TERMINAL = "None";

	private final Nios2 arch;
	private final NDevices devices;
	private final Runnable devicesShown;
	private final FileField ptfField = new FileField(this::loadPTF, "SOPC Builder System Files (*.ptf)", "ptf");
	private final FileField sofField = new FileField(null, SOF_FILES, "sof");
	private final JComboBox<String> cpuBox = new JComboBox<String>();
	private final JComboBox<String> cableBox = new JComboBox<String>();
	private final JComboBox<String> terminalBox = new JComboBox<String>();

	/** The system read from the file named ptfName; null when that file was refused. */
	private PTFFile ptf;
	private String ptfName;

	/**
	 * Shows a system configuration; the devices of the chosen system and processor are extracted
	 * into devices, and devicesShown runs each time.
	 */
	SystemPanel(Nios2 arch, SystemConfig config, NDevices devices, Runnable devicesShown) {
		super(new GridBagLayout());
		this.arch = arch;
		this.devices = devices;
		this.devicesShown = devicesShown;
		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(e -> {
			arch.getCableStrings().refresh();
			showCables(ProjectDialog.selectedName(cableBox));
		});
		ptfField.addActionListener(e -> loadPTF());
		cpuBox.addActionListener(e -> showDevices());
		ProjectDialog.addRow(this, "PTF file:", ptfField, ptfField.browse);
		ProjectDialog.addRow(this, "SOF file:", sofField, sofField.browse);
		ProjectDialog.addRow(this, "Processor:", cpuBox, null);
		ProjectDialog.addRow(this, "Cable:", cableBox, refresh);
		ProjectDialog.addRow(this, "Terminal device:", terminalBox, null);

		showCables(config.getCable());
		sofField.setText(config.getSOFFileName() == null ? "" : config.getSOFFileName());
		terminalBox.addItem(config.getTerminalDevice() == null ? NO_TERMINAL : config.getTerminalDevice());
		if (config.getSystemPTF() != null) {
			ptfName = config.getSystemPTF().getFileName();
			ptfField.setText(ptfName);
			if (config.getCPUDevice() != null) {
				cpuBox.addItem(config.getCPUDevice());
			}
			showSystem(config.getSystemPTF());
		}
	}

	/**
	 * Checks the input and writes it into a system configuration; returns false when the input is
	 * refused (the user has been told why).
	 */
	boolean apply(SystemConfig config) {
		String ptfText = ptfField.getText().trim();
		if (ptfText.isEmpty()) {
			return ProjectDialog.refuse(this, "Choose the PTF file of the system.");
		}
		if ((ptf == null || !ptfText.equals(ptfName)) && !loadPTF()) {
			return false;
		}
		String sof = sofField.getText().trim();
		if (!sof.isEmpty() && !ProjectDialog.checkFile(this, sof)) {
			return false;
		}
		if (cpuBox.getSelectedItem() == null) {
			return ProjectDialog.refuse(this, "The system has no Nios II processor.");
		}
		config.setSystemPTF(ptf);
		config.setSOFFileName(sof.isEmpty() ? null : sof);
		config.setCPUDevice(ProjectDialog.selectedName(cpuBox));
		config.setCable(ProjectDialog.selectedName(cableBox));
		config.setTerminalDevice(terminalBox.getSelectedIndex() > 0 ? ProjectDialog.selectedName(terminalBox) : null);
		return true;
	}

	/**
	 * Reads the PTF file that the field names and shows its processors; a file that does not exist
	 * or does not parse is refused.
	 */
	private boolean loadPTF() {
		ptfName = ptfField.getText().trim();
		ptf = null;
		if (!ProjectDialog.checkFile(this, ptfName)) {
			return false;
		}
		try {
			return showSystem(new PTFFile(ptfName));
		} catch (PTFFile.ParseException e) {
			return parseError(e);
		}
	}

	/**
	 * Shows the processors of a system, keeping the selected one when the system has it; false
	 * when they do not parse.
	 */
	private boolean showSystem(PTFFile system) {
		try {
			devices.extractCPUDevices(system);
		} catch (PTFFile.ParseException e) {
			return parseError(e);
		}
		ptf = system;
		String cpu = ProjectDialog.selectedName(cpuBox);
		cpuBox.setModel(new DefaultComboBoxModel<String>(names(devices.getCPUDevices())));
		ProjectDialog.select(cpuBox, cpu);
		return true;
	}

	/**
	 * Extracts the devices that the selected processor reaches and shows its terminals.
	 */
	private void showDevices() {
		if (ptf == null) {
			return;
		}
		try {
			ProjectDialog.extractDevices(devices, ptf, ProjectDialog.selectedName(cpuBox));
		} catch (PTFFile.ParseException e) {
			parseError(e);
		}
		String terminal = ProjectDialog.selectedName(terminalBox);
		Vector<String> terminals = names(devices.getTerminalDevices());
		terminals.add(0, NO_TERMINAL);
		terminalBox.setModel(new DefaultComboBoxModel<String>(terminals));
		ProjectDialog.select(terminalBox, terminal);
		devicesShown.run();
	}

	/**
	 * Shows the cables that jtagconfig lists and the given one, and selects the given one.
	 */
	private void showCables(String cable) {
		Vector<String> cables = new Vector<String>(Arrays.asList(arch.getCableStrings().getCableStrings()));
		if (cable != null && !cables.contains(cable)) {
			cables.add(cable);
		}
		cableBox.setModel(new DefaultComboBoxModel<String>(cables));
		ProjectDialog.select(cableBox, cable);
	}

	private boolean parseError(PTFFile.ParseException e) {
		return ProjectDialog.refuse(this, "The system file " + ptfName + " does not parse. (" + e.getMessage() + ")");
	}

	private static Vector<String> names(List<? extends Devices.Device> list) {
		Vector<String> names = new Vector<String>();
		for (Devices.Device device : list) {
			names.add(device.name);
		}
		return names;
	}
}
