package monitor.architecture.nios2.config;

import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The program part of a project: what the program is made of and how it is
 * built.
 */
public class ProgramConfig {
	private ProgramType programType;
	private String[] sourceFiles = new String[0];
	private String startSymbol = "_start";
	private String compilerFlags = "";
	private String linkerFlags = "";
	private boolean emulateUnimplInstructions;
	private String elfFileName;
	private String srecFileName;
	private String bspTclFileName;
	private boolean configurationEnabled = true;

	public ProgramType getProgramType() {
		return programType;
	}

	public void setProgramType(ProgramType programType) {
		this.programType = programType;
	}

	public String[] getSourceFiles() {
		return sourceFiles;
	}

	public void setSourceFiles(String[] sourceFiles) {
		this.sourceFiles = sourceFiles;
	}

	public String getStartSymbol() {
		return startSymbol;
	}

	public void setStartSymbol(String startSymbol) {
		this.startSymbol = startSymbol;
	}

	public String getCompilerFlags() {
		return compilerFlags;
	}

	public void setCompilerFlags(String compilerFlags) {
		this.compilerFlags = compilerFlags;
	}

	public String getLinkerFlags() {
		return linkerFlags;
	}

	public void setLinkerFlags(String linkerFlags) {
		this.linkerFlags = linkerFlags;
	}

	public boolean getEmulateUnimplInstructions() {
		return emulateUnimplInstructions;
	}

	public void setEmulateUnimplInstructions(boolean emulateUnimplInstructions) {
		this.emulateUnimplInstructions = emulateUnimplInstructions;
	}

	public String getELFFileName() {
		return elfFileName;
	}

	public void setELFFileName(String elfFileName) {
		this.elfFileName = elfFileName;
	}

	public String getSRECFileName() {
		return srecFileName;
	}

	public void setSRECFileName(String srecFileName) {
		this.srecFileName = srecFileName;
	}

	public String getBspTclFileName() {
		return bspTclFileName;
	}

	public void setBspTclFileName(String bspTclFileName) {
		this.bspTclFileName = bspTclFileName;
	}

	/**
	 * Returns whether a load writes the program (false for Connect to System).
	 * Not saved.
	 */
	public boolean isConfigurationEnabled() {
		return configurationEnabled;
	}

	public void setConfigurationEnabled(boolean configurationEnabled) {
		this.configurationEnabled = configurationEnabled;
	}

	// TODO issue 3
	public boolean isCompilable() {
		return false;
	}

	public boolean isLoadable() {
		return false;
	}

	public boolean isBlankSRECConfig() {
		return false;
	}

	public boolean hasChanged() {
		return false;
	}

	public void load(Document doc, Element root) throws ConfigurationSerializeException {
	}

	public void save(Document doc, Element root) throws ConfigurationSerializeException {
	}
}
