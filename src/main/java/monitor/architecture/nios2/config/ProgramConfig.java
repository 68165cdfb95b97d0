package monitor.architecture.nios2.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The program part of a project: what the program is made of and how it is
 * built.
 */
public class ProgramConfig extends ConfigBase {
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

	/**
	 * Creates an empty, unchanged configuration with the start symbol <code>_start</code>.
	 */
	public ProgramConfig() {
	}

	/**
	 * Creates a copy of a configuration, changed state included.
	 */
	public ProgramConfig(ProgramConfig other) {
		programType = other.programType;
		sourceFiles = other.sourceFiles.clone();
		startSymbol = other.startSymbol;
		compilerFlags = other.compilerFlags;
		linkerFlags = other.linkerFlags;
		emulateUnimplInstructions = other.emulateUnimplInstructions;
		elfFileName = other.elfFileName;
		srecFileName = other.srecFileName;
		bspTclFileName = other.bspTclFileName;
		configurationEnabled = other.configurationEnabled;
		changed = other.changed;
	}

	public ProgramType getProgramType() {
		return programType;
	}

	public void setProgramType(ProgramType programType) {
		this.programType = change(this.programType, programType);
	}

	public String[] getSourceFiles() {
		return sourceFiles;
	}

	public void setSourceFiles(String[] sourceFiles) {
		changed |= !Arrays.equals(this.sourceFiles, sourceFiles);
		this.sourceFiles = sourceFiles;
	}

	public String getStartSymbol() {
		return startSymbol;
	}

	public void setStartSymbol(String startSymbol) {
		this.startSymbol = change(this.startSymbol, startSymbol);
	}

	public String getCompilerFlags() {
		return compilerFlags;
	}

	public void setCompilerFlags(String compilerFlags) {
		this.compilerFlags = change(this.compilerFlags, compilerFlags);
	}

	public String getLinkerFlags() {
		return linkerFlags;
	}

	public void setLinkerFlags(String linkerFlags) {
		this.linkerFlags = change(this.linkerFlags, linkerFlags);
	}

	public boolean getEmulateUnimplInstructions() {
		return emulateUnimplInstructions;
	}

	public void setEmulateUnimplInstructions(boolean emulateUnimplInstructions) {
		this.emulateUnimplInstructions = change(this.emulateUnimplInstructions, emulateUnimplInstructions);
	}

	public String getELFFileName() {
		return elfFileName;
	}

	public void setELFFileName(String elfFileName) {
		this.elfFileName = programType == ProgramType.ELF ? change(this.elfFileName, elfFileName) : elfFileName;
	}

	public String getSRECFileName() {
		return srecFileName;
	}

	public void setSRECFileName(String srecFileName) {
		this.srecFileName = programType == ProgramType.SREC ? change(this.srecFileName, srecFileName) : srecFileName;
	}

	public String getBspTclFileName() {
		return bspTclFileName;
	}

	public void setBspTclFileName(String bspTclFileName) {
		this.bspTclFileName = change(this.bspTclFileName, bspTclFileName);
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

	/**
	 * Returns whether the program is built from its files (every type but SREC).
	 */
	public boolean isCompilable() {
		return programType != null && programType != ProgramType.SREC;
	}

	/**
	 * Returns whether the SREC file to load exists.
	 */
	public boolean isLoadable() {
		return Util.isFile(srecFileName);
	}

	/**
	 * Returns whether this is an SREC program with no SREC file chosen, which is as good as no
	 * program configuration.
	 */
	public boolean isBlankSRECConfig() {
		return programType == ProgramType.SREC && (srecFileName == null || srecFileName.length() == 0);
	}

	/**
	 * Reads the configuration from the <code>program</code> element under a root element.
	 * 
	 * @throws ConfigurationSerializeException if the element is absent or names no valid program
	 *             type.
	 */
	public void load(Document doc, Element root) throws ConfigurationSerializeException {
		Element elem = getChild(root, "program");
		try {
			programType = ProgramType.valueOf(getText(elem, "type", ""));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationSerializeException("Invalid program type. (" + e + ")");
		}
		List<String> files = new ArrayList<String>();
		Element sources = findChild(elem, "source_files");
		for (Node child = sources == null ? null : sources.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				files.add(child.getTextContent().trim());
			}
		}
		sourceFiles = files.toArray(new String[0]);
		startSymbol = getText(elem, "start_symbol", startSymbol);
		compilerFlags = getText(elem, "compiler_flags", compilerFlags);
		linkerFlags = getText(elem, "linker_flags", linkerFlags);
		emulateUnimplInstructions = Boolean.parseBoolean(getText(elem, "emulate_unimpl_instructions", null));
		elfFileName = getText(elem, "elf_file", null);
		srecFileName = getText(elem, "srec_file", null);
		bspTclFileName = getText(elem, "bsp_tcl_file", null);
		changed = false;
	}

	/**
	 * Writes the configuration as a <code>program</code> element under a root element.
	 */
	public void save(Document doc, Element root) throws ConfigurationSerializeException {
		Element elem = (Element) root.appendChild(doc.createElement("program"));
		addTexts(doc, elem, "type", programType == null ? null : programType.name());
		Element sources = (Element) elem.appendChild(doc.createElement("source_files"));
		for (String file : sourceFiles) {
			addTexts(doc, sources, "source_file", file);
		}
		addTexts(doc, elem,
			"start_symbol", startSymbol,
			"compiler_flags", compilerFlags,
			"linker_flags", linkerFlags,
			"emulate_unimpl_instructions", String.valueOf(emulateUnimplInstructions),
			"elf_file", elfFileName,
			"srec_file", srecFileName,
			"bsp_tcl_file", bspTclFileName);
		changed = false;
	}
}
