/*
 * Edits a program configuration and the text and data memory part of a system configuration
 * through Swing widgets. The constructor fills the widgets from both configurations. Selecting a
 * type runs showType, which switches between the source list and the program file field; selecting
 * a sample runs showSample, which fills the type, start symbol and sources. ProjectDialog passes
 * showMemoryDevices to SystemPanel as a callback, so the memory boxes are refilled from the shared
 * NDevices. apply checks every input before it writes anything into the configurations it is
 * given, and returns false after the user has been told why.
 */
package monitor.architecture.nios2.ui;

import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import monitor.Util;
import monitor.architecture.generic.Devices;
import monitor.architecture.nios2.NDevices;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SamplesStore;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * The Program panel of the project dialogs: the program's type, its source files or the ELF or
 * SREC file it is, the start symbol, the build flags, the BSP Tcl file, and the memory devices
 * and offsets of its text and data. The New Project wizard also offers the sample programs.
 */
class ProgramPanel extends JPanel {
	/**
	 * A plain String, so the instanceof Sample checks in apply and showSample fail while it is
	 * selected, and no sample is used.
	 */
	private static final String NO_SAMPLE = "None";

	/**
	 * Read only by showType to restore the stored ELF or SREC file name; apply writes into its
	 * prog argument instead.
	 */
	private final ProgramConfig config;
	/**
	 * Shared with SystemPanel through ProjectDialog; the memory boxes list its memory devices.
	 */
	private final NDevices devices;
	private final JComboBox<Object> sampleBox = new JComboBox<Object>(new Object[] { NO_SAMPLE });
	private final JComboBox<ProgramType> typeBox = new JComboBox<ProgramType>(ProgramType.values());
	private final DefaultListModel<String> sources = new DefaultListModel<String>();
	private final JList<String> sourceList = new JList<String>(sources);
	private final JButton addButton = new JButton("Add...");
	private final JButton removeButton = new JButton("Remove");
	private final FileField programFile = new FileField(null, "Program Files (*.elf, *.srec)", "elf", "srec");
	private final FileField bspTclFile = new FileField(null, "Tcl Scripts (*.tcl)", "tcl");
	private final JTextField startSymbol = new JTextField();
	private final JTextField compilerFlags = new JTextField();
	private final JTextField linkerFlags = new JTextField();
	private final JCheckBox emulate = new JCheckBox("Emulate unimplemented instructions");
	private final JComboBox<Devices.MemoryDevice> textMemory = new JComboBox<Devices.MemoryDevice>();
	private final JComboBox<Devices.MemoryDevice> dataMemory = new JComboBox<Devices.MemoryDevice>();
	private final JTextField textOffset = new JTextField();
	private final JTextField dataOffset = new JTextField();
	/**
	 * The devices named by the system configuration; used only while a memory box is still empty,
	 * i.e. on its first fill.
	 */
	private final String textMemoryName;
	private final String dataMemoryName;

	/**
	 * Shows a program configuration and the memory part of a system configuration; the memory
	 * devices are those of devices. samples is null where no sample program is offered.
	 */
	ProgramPanel(ProgramConfig config, SystemConfig sysConfig, NDevices devices, SamplesStore samples) {
		super(new GridBagLayout());
		this.config = config;
		this.devices = devices;
		// Without samples the sample row is never added, so the box stays on NO_SAMPLE and apply
		// copies nothing.
		if (samples != null) {
			for (SamplesStore.Sample sample : samples.getSamples()) {
				sampleBox.addItem(sample);
			}
			sampleBox.addActionListener(e -> showSample());
			ProjectDialog.addRow(this, "Sample program:", sampleBox, null);
		}
		typeBox.addActionListener(e -> showType());
		addButton.addActionListener(e -> {
			// The chooser allows several files; when it is cancelled it returns none and the list
			// is unchanged.
			for (File file : FileField.choose(this, "", true, "Source Files (*.s, *.c, *.cpp, *.h)", "s", "c", "cpp", "h")) {
				sources.addElement(file.getPath());
			}
		});
		// removeElement drops the first entry equal to each selected path.
		removeButton.addActionListener(e -> sourceList.getSelectedValuesList().forEach(sources::removeElement));
		JPanel buttons = new JPanel(new GridLayout(0, 1));
		buttons.add(addButton);
		buttons.add(removeButton);
		sourceList.setVisibleRowCount(4);
		ProjectDialog.addRow(this, "Program type:", typeBox, null);
		ProjectDialog.addRow(this, "Source files:", new JScrollPane(sourceList), buttons);
		ProjectDialog.addRow(this, "Program file:", programFile, programFile.browse);
		ProjectDialog.addRow(this, "BSP Tcl file:", bspTclFile, bspTclFile.browse);
		ProjectDialog.addRow(this, "Start symbol:", startSymbol, null);
		ProjectDialog.addRow(this, "Compiler flags:", compilerFlags, null);
		ProjectDialog.addRow(this, "Linker flags:", linkerFlags, null);
		ProjectDialog.addRow(this, "", emulate, null);
		ProjectDialog.addRow(this, "Text memory:", textMemory, null);
		ProjectDialog.addRow(this, "Text offset (hex):", textOffset, null);
		ProjectDialog.addRow(this, "Data memory:", dataMemory, null);
		ProjectDialog.addRow(this, "Data offset (hex):", dataOffset, null);

		for (String file : config.getSourceFiles()) {
			sources.addElement(file);
		}
		startSymbol.setText(config.getStartSymbol());
		compilerFlags.setText(config.getCompilerFlags());
		linkerFlags.setText(config.getLinkerFlags());
		emulate.setSelected(config.getEmulateUnimplInstructions());
		bspTclFile.setText(config.getBspTclFileName() == null ? "" : config.getBspTclFileName());
		textMemoryName = sysConfig.getTextMemoryDevice();
		dataMemoryName = sysConfig.getDataMemoryDevice();
		textOffset.setText(Util.longToHex(sysConfig.getTextMemoryStartOffset(), 0));
		dataOffset.setText(Util.longToHex(sysConfig.getDataMemoryStartOffset(), 0));
		// Selecting the item notifies the listener added at 393, so showType sets the enabled
		// inputs and the program file text. A configuration without a type shows ASSEMBLY.
		typeBox.setSelectedItem(config.getProgramType() == null ? ProgramType.ASSEMBLY : config.getProgramType());
	}

	/**
	 * Shows the memory devices of the system, keeping the selected ones.
	 */
	void showMemoryDevices() {
		showMemoryDevices(textMemory, textMemoryName);
		showMemoryDevices(dataMemory, dataMemoryName);
	}

	/**
	 * Checks the input and writes it into the configurations; with a project folder, the sources
	 * of a chosen sample program are copied into it first. Returns false when the input is refused
	 * (the user has been told why).
	 */
	boolean apply(ProgramConfig prog, SystemConfig sys, String projectDir) {
		ProgramType type = (ProgramType) typeBox.getSelectedItem();
		List<String> files = Collections.list(sources.elements());
		// Types built from sources check each listed source; ELF and SREC check only the program
		// file. An empty source list passes, while an empty program file name is refused as
		// missing.
		for (String file : isBuiltFromSources(type) ? files : List.of(programFile.getText().trim())) {
			if (!ProjectDialog.checkFile(this, file)) {
				return false;
			}
		}
		String tcl = bspTclFile.getText().trim();
		// The Tcl file is checked only for BSP programs and only when given; an empty field is
		// stored as null at 486.
		if (type == ProgramType.BSP && !tcl.isEmpty() && !ProjectDialog.checkFile(this, tcl)) {
			return false;
		}
		// Both offsets are parsed before any configuration is written, so a refused offset leaves
		// prog and sys unchanged.
		long[] offsets = new long[2];
		JTextField[] offsetFields = { textOffset, dataOffset };
		for (int i = 0; i < offsets.length; i++) {
			try {
				offsets[i] = Util.hexToLong(offsetFields[i].getText());
			} catch (NumberFormatException e) {
				return ProjectDialog.refuse(this, "The offset " + offsetFields[i].getText() + " is not a hexadecimal number.");
			}
		}
		// Only the wizard passes a project folder. Only list entries equal to one of the chosen
		// sample's paths are copied, and each is replaced by its copy. For example, with project
		// folder p, a sample entry d/main.s becomes p + separator + main.s. Sources that the user
		// added keep their paths.
		if (projectDir != null && sampleBox.getSelectedItem() instanceof SamplesStore.Sample) {
			List<String> sampleFiles = Arrays.asList(((SamplesStore.Sample) sampleBox.getSelectedItem()).sourceFiles);
			try {
				for (int i = 0; i < files.size(); i++) {
					if (sampleFiles.contains(files.get(i))) {
						String copy = projectDir + File.separator + new File(files.get(i)).getName();
						Util.copyFile(files.get(i), copy);
						files.set(i, copy);
					}
				}
			} catch (IOException e) {
				// The files copied before the failure stay in the folder, but the configurations
				// are left unwritten.
				return ProjectDialog.refuse(this, "The sample program could not be copied. (" + e + ")");
			}
		}
		prog.setProgramType(type);
		prog.setSourceFiles(files.toArray(new String[files.size()]));
		prog.setStartSymbol(startSymbol.getText().trim());
		prog.setCompilerFlags(compilerFlags.getText().trim());
		prog.setLinkerFlags(linkerFlags.getText().trim());
		prog.setEmulateUnimplInstructions(emulate.isSelected());
		prog.setBspTclFileName(tcl.isEmpty() ? null : tcl);
		// Other types leave the configuration's ELF and SREC file names unchanged.
		if (type == ProgramType.ELF) {
			prog.setELFFileName(programFile.getText().trim());
		} else if (type == ProgramType.SREC) {
			prog.setSRECFileName(programFile.getText().trim());
		}
		// With no memory devices the box has no selection, so the device name set here is null.
		sys.setTextMemoryDevice(ProjectDialog.selectedName(textMemory));
		sys.setTextMemoryStartOffset(offsets[0]);
		sys.setDataMemoryDevice(ProjectDialog.selectedName(dataMemory));
		sys.setDataMemoryStartOffset(offsets[1]);
		return true;
	}

	/**
	 * Enables the inputs that the selected program type uses and shows its program file.
	 */
	private void showType() {
		ProgramType type = (ProgramType) typeBox.getSelectedItem();
		boolean fromSources = isBuiltFromSources(type);
		sourceList.setEnabled(fromSources);
		addButton.setEnabled(fromSources);
		removeButton.setEnabled(fromSources);
		programFile.setEnabled(!fromSources);
		bspTclFile.setEnabled(type == ProgramType.BSP);
		// Switching the type replaces the typed program file with the one stored for that type;
		// types built from sources clear the field.
		String file = type == ProgramType.ELF ? config.getELFFileName()
			: type == ProgramType.SREC ? config.getSRECFileName() : null;
		programFile.setText(file == null ? "" : file);
	}

	/**
	 * Shows the type, start symbol and sources of the chosen sample program.
	 */
	private void showSample() {
		// Choosing None again keeps the fields that the previous sample filled.
		if (sampleBox.getSelectedItem() instanceof SamplesStore.Sample) {
			SamplesStore.Sample sample = (SamplesStore.Sample) sampleBox.getSelectedItem();
			typeBox.setSelectedItem(sample.type);
			startSymbol.setText(sample.startSymbol);
			sources.clear();
			for (String file : sample.sourceFiles) {
				sources.addElement(file);
			}
		}
	}

	private void showMemoryDevices(JComboBox<Devices.MemoryDevice> box, String configName) {
		// On the first fill the configured name is used; on later fills the current selection is
		// used, so the user's choice survives a device refresh. When the name is missing, select
		// falls back to the first device.
		String name = box.getItemCount() > 0 ? ProjectDialog.selectedName(box) : configName;
		box.setModel(new DefaultComboBoxModel<Devices.MemoryDevice>(new Vector<Devices.MemoryDevice>(devices.getMemoryDevices())));
		ProjectDialog.select(box, name);
	}

	/**
	 * Every type except ELF and SREC counts as built from sources, including BSP and a null
	 * selection.
	 */
	private static boolean isBuiltFromSources(ProgramType type) {
		return type != ProgramType.ELF && type != ProgramType.SREC;
	}
}
