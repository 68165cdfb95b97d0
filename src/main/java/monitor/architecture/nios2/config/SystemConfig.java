package monitor.architecture.nios2.config;

import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The system part of a project: the SOPC Builder system, the board
 * connection and the memory the program is placed in.
 */
public class SystemConfig {
	private PTFFile systemPTF;
	private String sofFileName;
	private String cable;
	private String cpuDevice;
	private String terminalDevice;
	private String textMemoryDevice;
	private String dataMemoryDevice;
	private long textMemoryStartOffset;
	private long dataMemoryStartOffset;

	public PTFFile getSystemPTF() {
		return systemPTF;
	}

	public void setSystemPTF(PTFFile systemPTF) {
		this.systemPTF = systemPTF;
	}

	public String getSOFFileName() {
		return sofFileName;
	}

	public void setSOFFileName(String sofFileName) {
		this.sofFileName = sofFileName;
	}

	public String getCable() {
		return cable;
	}

	public void setCable(String cable) {
		this.cable = cable;
	}

	public String getCPUDevice() {
		return cpuDevice;
	}

	public void setCPUDevice(String cpuDevice) {
		this.cpuDevice = cpuDevice;
	}

	/**
	 * Returns the JTAG UART module name, or null for none.
	 */
	public String getTerminalDevice() {
		return terminalDevice;
	}

	public void setTerminalDevice(String terminalDevice) {
		this.terminalDevice = terminalDevice;
	}

	public String getTextMemoryDevice() {
		return textMemoryDevice;
	}

	public void setTextMemoryDevice(String textMemoryDevice) {
		this.textMemoryDevice = textMemoryDevice;
	}

	public String getDataMemoryDevice() {
		return dataMemoryDevice;
	}

	public void setDataMemoryDevice(String dataMemoryDevice) {
		this.dataMemoryDevice = dataMemoryDevice;
	}

	public long getTextMemoryStartOffset() {
		return textMemoryStartOffset;
	}

	public void setTextMemoryStartOffset(long textMemoryStartOffset) {
		this.textMemoryStartOffset = textMemoryStartOffset;
	}

	public long getDataMemoryStartOffset() {
		return dataMemoryStartOffset;
	}

	public void setDataMemoryStartOffset(long dataMemoryStartOffset) {
		this.dataMemoryStartOffset = dataMemoryStartOffset;
	}

	// TODO issue 3
	public boolean isValid() {
		return systemPTF != null;
	}

	public boolean hasChanged() {
		return false;
	}

	public void load(Document doc, Element root) throws ConfigurationSerializeException {
	}

	public void save(Document doc, Element root) throws ConfigurationSerializeException {
	}
}
