package monitor.architecture.nios2.config;

import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The system part of a project: the SOPC Builder system, the board
 * connection and the memory the program is placed in.
 */
public class SystemConfig extends ConfigBase {
	private PTFFile systemPTF;
	private String sofFileName;
	private String cable;
	private String cpuDevice;
	private String terminalDevice;
	private String textMemoryDevice;
	private String dataMemoryDevice;
	private long textMemoryStartOffset;
	private long dataMemoryStartOffset;

	/**
	 * Creates an empty, unchanged configuration.
	 */
	public SystemConfig() {
	}

	/**
	 * Creates a copy of a configuration, changed state included.
	 */
	public SystemConfig(SystemConfig other) {
		systemPTF = other.systemPTF;
		sofFileName = other.sofFileName;
		cable = other.cable;
		cpuDevice = other.cpuDevice;
		terminalDevice = other.terminalDevice;
		textMemoryDevice = other.textMemoryDevice;
		dataMemoryDevice = other.dataMemoryDevice;
		textMemoryStartOffset = other.textMemoryStartOffset;
		dataMemoryStartOffset = other.dataMemoryStartOffset;
		changed = other.changed;
	}

	public PTFFile getSystemPTF() {
		return systemPTF;
	}

	public void setSystemPTF(PTFFile systemPTF) {
		change(fileNameOf(this.systemPTF), fileNameOf(systemPTF));
		this.systemPTF = systemPTF;
	}

	private static String fileNameOf(PTFFile ptf) {
		return ptf == null ? null : ptf.getFileName();
	}

	public String getSOFFileName() {
		return sofFileName;
	}

	public void setSOFFileName(String sofFileName) {
		this.sofFileName = change(this.sofFileName, sofFileName);
	}

	public String getCable() {
		return cable;
	}

	public void setCable(String cable) {
		this.cable = change(this.cable, cable);
	}

	public String getCPUDevice() {
		return cpuDevice;
	}

	public void setCPUDevice(String cpuDevice) {
		this.cpuDevice = change(this.cpuDevice, cpuDevice);
	}

	/**
	 * Returns the JTAG UART module name, or null for none.
	 */
	public String getTerminalDevice() {
		return terminalDevice;
	}

	public void setTerminalDevice(String terminalDevice) {
		this.terminalDevice = change(this.terminalDevice, terminalDevice);
	}

	public String getTextMemoryDevice() {
		return textMemoryDevice;
	}

	public void setTextMemoryDevice(String textMemoryDevice) {
		this.textMemoryDevice = change(this.textMemoryDevice, textMemoryDevice);
	}

	public String getDataMemoryDevice() {
		return dataMemoryDevice;
	}

	public void setDataMemoryDevice(String dataMemoryDevice) {
		this.dataMemoryDevice = change(this.dataMemoryDevice, dataMemoryDevice);
	}

	public long getTextMemoryStartOffset() {
		return textMemoryStartOffset;
	}

	public void setTextMemoryStartOffset(long textMemoryStartOffset) {
		this.textMemoryStartOffset = change(this.textMemoryStartOffset, textMemoryStartOffset);
	}

	public long getDataMemoryStartOffset() {
		return dataMemoryStartOffset;
	}

	public void setDataMemoryStartOffset(long dataMemoryStartOffset) {
		this.dataMemoryStartOffset = change(this.dataMemoryStartOffset, dataMemoryStartOffset);
	}

	/**
	 * Returns whether a build has what it needs: a PTF, a CPU, text and data memory devices.
	 */
	public boolean isValid() {
		return systemPTF != null && cpuDevice != null && textMemoryDevice != null && dataMemoryDevice != null;
	}

	/**
	 * Reads the configuration from the <code>system</code> element under a root element and
	 * parses its PTF file.
	 * 
	 * @throws ConfigurationSerializeException if the element or the PTF file name is absent, an
	 *             offset is not a number, or the PTF file does not parse.
	 */
	public void load(Document doc, Element root) throws ConfigurationSerializeException {
		Element elem = getChild(root, "system");
		String ptfFileName = getText(elem, "ptf_file", null);
		if (ptfFileName == null) {
			throw new ConfigurationSerializeException("The project names no system PTF file.");
		}
		try {
			systemPTF = new PTFFile(ptfFileName);
			textMemoryStartOffset = Long.decode(getText(elem, "text_memory_offset", "0"));
			dataMemoryStartOffset = Long.decode(getText(elem, "data_memory_offset", "0"));
		} catch (PTFFile.ParseException | NumberFormatException e) {
			throw new ConfigurationSerializeException("Invalid system configuration. (" + e + ")");
		}
		sofFileName = getText(elem, "sof_file", null);
		cable = getText(elem, "cable", null);
		cpuDevice = getText(elem, "cpu", null);
		terminalDevice = getText(elem, "terminal", null);
		textMemoryDevice = getText(elem, "text_memory", null);
		dataMemoryDevice = getText(elem, "data_memory", null);
		changed = false;
	}

	/**
	 * Writes the configuration as a <code>system</code> element under a root element.
	 */
	public void save(Document doc, Element root) throws ConfigurationSerializeException {
		addTexts(doc, (Element) root.appendChild(doc.createElement("system")),
			"ptf_file", fileNameOf(systemPTF),
			"sof_file", sofFileName,
			"cable", cable,
			"cpu", cpuDevice,
			"terminal", terminalDevice,
			"text_memory", textMemoryDevice,
			"text_memory_offset", "0x" + Long.toHexString(textMemoryStartOffset),
			"data_memory", dataMemoryDevice,
			"data_memory_offset", "0x" + Long.toHexString(dataMemoryStartOffset));
		changed = false;
	}
}
